package jalmera.parsec.config;

import jalmera.parsec.ParsecTools;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Panel for setup element "service".
 */
public class WSinkServicePanel extends WConfigPanel {

    /** Module flags from the setup schema */
    private int modFlags;

    /** Service name field */
    private UServiceField serviceField;

    /** Input type label */
    private JLabel inputTypeLabel;

    /** Information about a successful check run */
    private boolean checkedFlag = false;

    /** Information about reachable status after a check run */
    private boolean reachableFlag = false;

    /** Information about host appointment after a check run */
    private boolean appointedFlag = false;

    /** Enables display of the IDN check status */
    public static final int MODFLAG_IDNCLIENT = 0x01;

    /**
     * Amends the configuration panel with controls.
     * @param controlPanel Panel for controls
     */
    private void amendControlPanel(JPanel controlPanel) {

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.BOTH;

        serviceField = new UServiceField(getSetupProvider());
        serviceField.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {

                // Nothing to do if we're outside the UI
                if (!isDisplayable())
                    return;

                SetupProvider setupProvider = getSetupProvider();
                setupProvider.setUnsavedWork();
            }
        });

        inputTypeLabel = createServiceTypeLabel();

        // Name field
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets = new Insets(0, 0, 0, 0);
        controlPanel.add(serviceField, gbc);

        // Type indicator
        gbc.gridx = 2;
        gbc.gridy = 0;
        gbc.insets = new Insets(0, 3, 0, 0);
        controlPanel.add(inputTypeLabel, gbc);

        // Parameter label to the right.
        gbc.gridx = 12;
        gbc.gridy = 0;
        gbc.insets = new Insets(0, 0, 0, 0);
        controlPanel.add(getParamLabel(), gbc);
    }

    @Override
    protected void buildParamString(StringBuilder paramStringBuilder) {

        super.buildParamString(paramStringBuilder);

        /*
         * Show the check status of IDN services:
         */
        if ((modFlags & MODFLAG_IDNCLIENT) != 0) {
            // Status badges: unchecked shows a red "unchecked", reachable shows a green check
            // mark, and unreachable and unappointed shows a red "missing". Unreachable but
            // appointed adds nothing.
            if (!checkedFlag) {

                // A separator is added only when earlier parameters are present.
                if (paramStringBuilder.length() != 0)
                    paramStringBuilder.append("&nbsp;&nbsp;");

                paramStringBuilder.append("<span style='background:#FF8080;color:#ffffff'>");
                paramStringBuilder.append("&nbsp;unchecked&nbsp;");
                paramStringBuilder.append("</span>");
            }
            else if (reachableFlag) {
                if (paramStringBuilder.length() != 0)
                    paramStringBuilder.append("&nbsp;&nbsp;");

                paramStringBuilder.append("<span style='color:#008000'>");
                paramStringBuilder.append("&#x2713;");
                paramStringBuilder.append("</span>");
            }
            else if (!appointedFlag) {

                if (paramStringBuilder.length() != 0)
                    paramStringBuilder.append("&nbsp;&nbsp;");

                paramStringBuilder.append("<span style='background:#FF8080;color:#ffffff'>");
                paramStringBuilder.append("&nbsp;missing&nbsp;");
                paramStringBuilder.append("</span>");
            }
        }
    }

    @Override
    protected void updateUIState() {

        super.updateUIState();

        // Enable/disable dependent controls:
        boolean compsEnabled = evalPanelEnabled();
        setCompEnabled(serviceField, compsEnabled);
    }

    /**
     * Creates a panel for the specified service configuration.
     * @param setupProvider Panel provider to use
     * @param schemaElement Setup schema info, or null in case of a
     *                      previously saved setup
     */
    public WSinkServicePanel(SetupProvider setupProvider,
                             ConfigSchema.Element schemaElement) {

        super(setupProvider, schemaElement);

        // Extract local config flags:
        if (schemaElement != null)
            modFlags = schemaElement.getModFlags();

        childIndent = 15;

        amendControlPanel(getControlPanel());
    }

    /**
     * Notifies this setup element that the check procedure was run.
     * @param reachableFlag True if services were reachable,
     *                      false if not or uncheckable
     * @param appointedFlag True if services are assigned to servers,
     *                      false if not or unknown
     */
    public void setChecked(boolean reachableFlag, boolean appointedFlag) {
        // The label is redrawn only when the status changes. The first call after a reset always
        // redraws it.
        if ((!checkedFlag) ||
            (this.reachableFlag != reachableFlag) ||
            (this.appointedFlag != appointedFlag)) {

            checkedFlag = true;
            this.reachableFlag = reachableFlag;
            this.appointedFlag = appointedFlag;
            updateParamLabel();
        }
    }

    @Override
    public void discard() {
        super.discard();
        // The name field is cleared so a discarded panel no longer shows the service name.
        serviceField.setText("");
    }

    @Override
    public void putSetupValue(String id, Object value) {
        // For IDN clients, a new service ID invalidates the last check. The label goes back to
        // "unchecked".
        super.putSetupValue(id, value);

        // Changes to the service ID clear the check status:
        if (((modFlags & MODFLAG_IDNCLIENT) != 0) &&
            id.equals("serviceID")) {
            checkedFlag = false;
            reachableFlag = false;
            appointedFlag = false;
            updateParamLabel();
        }
    }

    @Override
    public void putAttrib(String key, String value) {

        if (key.equals("name")) {
            // The name is stored stripped, and getAttrib strips it again when reading.
            serviceField.setText(ParsecTools.stripString(value));
        }
        else if (key.equals("style")) {
            // A null style shows an empty label. The numeric input type is derived from the same
            // string, and every stem DSP panel then gets it.
            inputTypeLabel.setText(value != null ? value : "");
            serviceField.setInputType(ParsecTools.getServiceTypeInt(value));

            // Propagate new type to stem filters:
            int newInputType = serviceField.getInputType();
            Component[] stemPanels = getStemPanels();
            int stemCount = stemPanels != null ? stemPanels.length : 0;
            for (int i = 0; i < stemCount; i++) {

                if (stemPanels[i] instanceof WSinkDSPPanel) {
                    WSinkDSPPanel dspPanel = (WSinkDSPPanel)stemPanels[i];
                    dspPanel.setInputType(newInputType);
                }
            }
        }
        else
            super.putAttrib(key, value);
    }

    @Override
    public String getAttrib(String key) {

        // The "style" value is read back from the label text and not from the numeric input type.
        return key.equals("name") ?
              ParsecTools.stripString(serviceField.getText()) :
              key.equals("style") ?
               ParsecTools.stripString(inputTypeLabel.getText()) :
               super.getAttrib(key);

    }

    /**
     * A service accepts at most one stem, and only a DSP sink. The new stem immediately receives
     * the service's current input type.
     */
    @Override
    public void addChildPanel(WConfigPanel childPanel) {

        // Only DSP sink panels are accepted
        if (!(childPanel instanceof WSinkDSPPanel))
            return;

        // Return silently if we already have a stem
        if (getStemPanelCount() != 0)
            return;

        // Go add the new panel
        super.addChildPanel(childPanel);

        // Tell the new arrival what kind of data to expect
        if (childPanel instanceof WSinkDSPPanel)
            ((WSinkDSPPanel)childPanel).setInputType(serviceField.getInputType());
    }

    @Override
    public void setWorkLock(boolean lockFlag) {

        super.setWorkLock(lockFlag);

        // Only locking touches the name field here.
        if (lockFlag)
            setCompEnabled(serviceField, false);
    }
}
