package jalmera.parsec.config;

import jalmera.parsec.remote.WAlertIndicator;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

/**
 * Configuration panel for a DSP filter sink.
 */
public class WSinkDSPPanel extends WConfigPanel {

    /** Filter ID requested from the setup provider, or -1 */
    private int filterID = -1;

    /** Configured input type or -1 */
    private int inputType = -1;

    /** Filter plugin selector */
    private UPluginCombo pluginCombo;

    /** Status indicator */
    private WAlertIndicator alertIndicator;

    /** Filter settings button */
    private UFilterButton filterButton;

    /** Filter plugin descriptor, as chosen by the user */
    private FilterSpec filterSpec = null;

    /** DSP output type */
    private int outputType = -1;

    /**
     * Sets descriptor information of the DSP filter plugin to use.
     * This is called by action listeners.
     * @param filterSpec Plugin descriptor
     */
    private void setFilterSpec(FilterSpec filterSpec) {

        // Already set?
        if (this.filterSpec == filterSpec)
            return;

        // Clear the "rpc" attribute of a previously chosen filter
        if (this.filterSpec != null) {
            // Only a switch away from an earlier filter drops the stored "rpc" attribute. The
            // first choice keeps it, so an "rpc" value already set before any filter was chosen
            // survives.
            putAttrib("rpc", null);
        }

        this.filterSpec = filterSpec;

        // Output type follows the input type
        outputType = inputType;

        // Update stem panels
        Component[] stemPanels = getStemPanels();
        // A null stem list counts as no stems.
        int stemCount = stemPanels != null ? stemPanels.length : 0;

        for (int i = 0; i < stemCount; i++) {

            // Only DSP panels take an input type. Other stem panels are skipped.
            if ((stemPanels[i] instanceof WSinkDSPPanel)) {
                WSinkDSPPanel sinkPanel = (WSinkDSPPanel)(stemPanels[i]);
                sinkPanel.setInputType(outputType);
            }
        }

        // Update filter settings button
        filterButton.setFilterSpec(filterSpec);

        // This runs after filterSpec is assigned, because updateUIState reads it to decide whether
        // the settings button is enabled.
        updateUIState();
        resetPopupMenu();
    }

    /**
     * Updates the plugin selector to show available plugins according to
     * the input type provided. Also applies the selected plugin's
     * descriptor.
     */
    private void applyInputType() {

        // The plugin list depends on inputType. It is rebuilt each time inputType is applied, and
        // then the combo's verified choice is re-applied. The same descriptor object returns early
        // in setFilterSpec.
        SetupProvider setupProvider = getSetupProvider();
        FilterSpec[] newOptions =
                setupProvider.getSinkPluginOptions(inputType);

        pluginCombo.setFilterOptions(newOptions);

        setFilterSpec(pluginCombo.getVerifiedFilterSpec());
    }

    /**
     * Amends the configuration panel with controls.
     * @param controlPanel Panel for controls
     */
    private void amendControlPanel(JPanel controlPanel) {

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.BOTH;

        pluginCombo = new UPluginCombo();
        pluginCombo.setOpaque(false);
        pluginCombo.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {

                // Nothing to do if we're not part of the UI
                if (!isDisplayable())
                    return;

                // Only a displayable panel gets here. The user's choice replaces the descriptor
                // and marks the setup as having unsaved work.
                setFilterSpec(pluginCombo.getVerifiedFilterSpec());

                SetupProvider setupProvider = getSetupProvider();
                setupProvider.setUnsavedWork();
            }
        });

        alertIndicator = new WAlertIndicator(this);
        // The button caption uses filterID, for example "F3" for ID 3. The constructor must
        // request the ID before this runs.
        filterButton = new UFilterButton("F" + filterID, this);

        gbc.gridx = 2;
        gbc.gridy = 0;
        gbc.insets = new Insets(0, 0, 0, 0);
        controlPanel.add(pluginCombo, gbc);

        gbc.gridx = 3;
        gbc.gridy = 0;
        gbc.insets = new Insets(0, 3, 0, 0);
        controlPanel.add(alertIndicator, gbc);

        gbc.gridx = 4;
        gbc.gridy = 0;
        gbc.insets = new Insets(0, 3, 0, 0);
        controlPanel.add(filterButton, gbc);
    }

    @Override
    protected void updateUIState() {

        super.updateUIState();

        // Enable sub-panels
        boolean compsEnabled = evalPanelEnabled();

        setCompEnabled(pluginCombo, compsEnabled);

        // Filter settings can only be edited when the descriptor names a dialog class.
        boolean dialogFlag = filterSpec != null &&
                             filterSpec.getDialogClass() != null;
        setCompEnabled(filterButton, compsEnabled && dialogFlag);
    }

    /**
     * Creates a configuration panel for a chosen DSP processor sink.
     * @param setupProvider Panel provider to use
     * @param schemaElement Setup schema info
     */
    public WSinkDSPPanel(SetupProvider setupProvider,
                         ConfigSchema.Element schemaElement) {

        super(setupProvider, schemaElement);

        // This must come before amendControlPanel, because the filter button's caption is built
        // from this ID.
        filterID = getSetupProvider().requestFilterID();

        ensureLocalObjectAgent();

        childIndent = 15;

        amendControlPanel(getControlPanel());
    }

    @Override
    public void discard() {
        super.discard();
        filterButton.discardNotify();
        // Only positive IDs go back to the provider. Resetting to -1 keeps a second discard from
        // releasing the ID again.
        if (filterID > 0) {
            getSetupProvider().releaseFilterID(filterID);
            filterID = -1;
        }
    }

    /**
     * Configures the expected DSP input type.
     * @param inputType DSP input type
     */
    public void setInputType(int inputType) {
        // While not displayable the type is only stored. addNotify applies it once the panel joins
        // the UI.
        this.inputType = inputType;
        if (isDisplayable())
            applyInputType();
    }

    /**
     * Retrieves the DSP input type that is fed to this configuration
     * panel.
     * @return DSP input type
     */
    public int getInputType() {
        return inputType;
    }

    /**
     * Retrieves the text of the filter settings button.
     * @return Name of the current DSP plugin
     */
    public String getPluginName() {
        return filterButton.getText();
    }

    @Override
    public void putAttrib(String name, String value) {

        // "style" goes to the plugin combo and never reaches the base class.
        if (name.equals("style"))
            pluginCombo.putStyleAttrib(value);
        else
            super.putAttrib(name, value);
    }

    @Override
    public String getAttrib(String name) {

        return name.equals("style") ? pluginCombo.getStyleAttrib() :
                                      super.getAttrib(name);
    }

    /**
     * A DSP sink accepts at most one stem, and it must be a DSP panel. Anything else is dropped
     * without notice.
     */
    @Override
    public void addChildPanel(WConfigPanel stemPanel) {

        // Only DSP sink panels are accepted
        if (!(stemPanel instanceof WSinkDSPPanel))
            return;

        // Return silently if we already have a stem
        if (getStemPanelCount() != 0)
            return;

        // Go add the new panel
        super.addChildPanel(stemPanel);

        // Tell the new arrival what kind of data to expect
        if (stemPanel instanceof WSinkDSPPanel)
            ((WSinkDSPPanel)stemPanel).setInputType(outputType);
    }

    @Override
    public void setWorkLock(boolean lockFlag) {

        super.setWorkLock(lockFlag);

        // Only locking touches the combo here.
        if (lockFlag)
            setCompEnabled(pluginCombo, false);
    }

    @Override
    public void addNotify() {

        // Update plugin selector
        applyInputType();

        super.addNotify();
    }

    @Override
    public void removeNotify() {

        // After removal the panel is no longer displayable, so combo events caused by clearing the
        // list are ignored.
        super.removeNotify();

        // Drop the plugin list
        pluginCombo.setFilterOptions(null);
    }
}
