/*
 * Shows the plugins chained under one parent routing control, one two-row block per plugin. The
 * first row holds the plugin's controls: enable check, input type, plugin combo, alert indicator,
 * filter button, output type, a patch-or-blank card and the DSP add and remove buttons. The second
 * row holds a nested list for that plugin's own children. PluginCtl takes its input type from the
 * parent's getServiceType, offers matching filter specs in its combo, and reports its output type
 * to its own children through its getServiceType. addNewPlugin appends a plugin to the parent's
 * routing, builds and lays out its control, then computes its options; PluginCtl.remove undoes
 * this and refreshes the parent.
 */
package jalmera.parsec.pplx;

import jalmera.parsec.MediaSource;
import jalmera.parsec.ParsecTools;
import jalmera.parsec.config.FilterSpec;
import jalmera.parsec.config.UFilterButton;
import jalmera.parsec.config.UPluginCombo;
import jalmera.parsec.remote.ObjectRemotable;
import jalmera.parsec.remote.WAlertIndicator;
import jalmera.parsec.remote.WFilterDialog;
import jalmera.parsec.routes.RPCInvokeAdapter;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

public class WFPluginListPanel extends WFRoutingPanel
{

    private WFeedPanel   feedPanel;
    private RoutingCtl   parentCtl;

    class PluginCtl extends RoutingCtl
    {

        /**
         * Starts at -1 so remove releases only an ID the setup provider handed out.
         */
        private int              filterID = -1;
        /**
         * Parent's service type from getServiceType: -1 when unknown, base type in the low 8 bits,
         * with 0x1000 or 0x2000 possibly added.
         */
        private int              inputType;
        private FilterSpec       filterSpec;
        private WFilterDialog    filterDialog;
        private ObjectRemotable  objectRemotable;

        protected WFRoutingPanel.RoutingCtl  parentCtl;

        protected MediaSource.Plugin         plugin;
        protected JCheckBox                  pluginCheck;
        protected JLabel                     inputTypeLabel;
        protected UPluginCombo               pluginCombo;
        protected WAlertIndicator            alertIndicator;
        protected UFilterButton              filterButton;
        protected JPanel                     hSpace;
        protected CardLayout                 routingLayout;
        protected JPanel                     routingPanel;

        /**
         * Shown only for a known input carrying 0x2000, which a parent PluginCtl returns for
         * branch outputs.
         */
        private void updateInputTypeVisible()
        {
            inputTypeLabel.setVisible((inputType >= 0) && ((inputType & 0x2000) != 0));
        }

        /**
         * The button works only with a spec that has a dialog class, and then only while this
         * routing is enabled.
         */
        private void updateFilterButtonEnable()
        {
            if (filterSpec == null)
                filterButton.setEnabled(false);
            else if (filterSpec.getDialogClass() == null)
                filterButton.setEnabled(false);
            else
                filterButton.setEnabled(routing.enabled);
        }

        /**
         * Gives a child its input type from this plugin's spec. The lane is the child's position
         * in routing.plugins, or 0 when plugin is null; a plugin not in the list gets -1. Without
         * branches, a lane output of 0 or equal to the base input passes the bare base type
         * through, otherwise 0x1000 is added. For an input of 0x1003, lane output 3 gives 3 and
         * lane output 5 gives 0x1005. With branches, the branch output type is returned with
         * 0x2000 added.
         */
        @Override
        protected int getServiceType(MediaSource.Plugin plugin)
        {
            if (inputType < 0) return -1;
            if (filterSpec == null) return -1;

            int laneIndex = 0;
            if (plugin != null)
            {
                laneIndex = routing.plugins.indexOf(plugin);
                if (laneIndex < 0)
                    return -1;
            }

            if (filterSpec.getBranchCount() == 0)
            {
                int outputType = filterSpec.getLaneOutputType(laneIndex);

                if (outputType == 0)
                    return inputType & 0xff;
                else if (outputType == (inputType & 0xff))
                    return inputType & 0xff;
                else
                    return 0x1000 | outputType;
            }
            else
            {
                return 0x2000 | filterSpec.getBranchOutputType(laneIndex);
            }
        }

        @Override
        protected void remove()
        {
            // Teardown runs in this order: dispose the dialog, detach the widgets addPlugin
            // placed, drop the button's notification, release the filter ID, run the inherited
            // cleanup, then update the parent.
            if (filterDialog != null)
            {
                filterDialog.dispose();
                filterDialog = null;
            }

            pluginCheck.getParent().remove(pluginCheck);
            inputTypeLabel.getParent().remove(inputTypeLabel);
            pluginCombo.getParent().remove(pluginCombo);
            filterButton.getParent().remove(filterButton);
            alertIndicator.getParent().remove(alertIndicator);
            outputTypeLabel.getParent().remove(outputTypeLabel);
            hSpace.getParent().remove(hSpace);
            routingPanel.getParent().remove(routingPanel);
            dspAddButton.getParent().remove(dspAddButton);
            dspRemoveButton.getParent().remove(dspRemoveButton);
            pluginListPanel.getParent().remove(pluginListPanel);

            filterButton.discardNotify();

            if (filterID > 0)
            {
                feedPanel.getSetupProvider().releaseFilterID(filterID);
                // Reset so a repeated remove cannot release the same ID twice.
                filterID = -1;
            }

            super.remove();

            // The plugin leaves the parent's routing before parent.updateState runs, so the parent
            // sees the new count; a jack losing its last plugin shows its Auto/Patch choice again.
            parentCtl.routing.plugins.remove(plugin);
            parentCtl.children.remove(this);
            parentCtl.updateState();
            parentCtl.updateOutputChain();
            parentCtl.pluginListPanel.revalidate();
        }

        /**
         * Joins the parent's children and takes a filter ID at once, naming the plugin F plus that
         * ID; the name must be set before filterButton is built from pPlugin.pluginName below.
         */
        public PluginCtl(WFeedPanel pFeedPanel, RoutingCtl pParentCtl, MediaSource.Plugin pPlugin)
        {
            super(pFeedPanel, pPlugin.routing);

            parentCtl = pParentCtl;
            plugin = pPlugin;
            parentCtl.children.add(this);
            
            filterID = feedPanel.getSetupProvider().requestFilterID();
            plugin.pluginName = "F" + filterID;

            pluginCombo = new UPluginCombo();
            pluginCombo.setOpaque(false);
            // A stored style restores the earlier combo choice.
            if (pPlugin.style != null)
                pluginCombo.putStyleAttrib(pPlugin.style);
            pluginCombo.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // Ignores events not raised by the combo itself.
                    if (e.getSource() != pluginCombo)
                        return;
                    plugin.setTransparent();
                    // The new choice stores the combo's style and re-reads the verified spec
                    // before refreshing the output chain, since the spec decides what
                    // getServiceType reports to children.
                    plugin.style = pluginCombo.getStyleAttrib();
                    filterSpec = pluginCombo.getVerifiedFilterSpec();
                    filterButton.setFilterSpec(filterSpec);
                    updateFilterButtonEnable();
                    if (WFPluginListPanel.this.isDisplayable())
                        feedPanel.getSetupProvider().setUnsavedWork();
                    updateOutputChain();
                }
            });

            // One adapter forwards the RPC argument and invoke adapters to the plugin and is
            // shared by the alert indicator and filter button; an updated argument marks unsaved
            // work while displayable.
            objectRemotable = new ObjectRemotable()
            {
                @Override
                public String getRPCArg()
                {
                    return plugin.getRPCArg();
                }

                @Override
                public void updateRPCArg(String rpcArg)
                {
                    plugin.updateRPCArg(rpcArg);
                    if (WFPluginListPanel.this.isDisplayable())
                        feedPanel.getSetupProvider().setUnsavedWork();
                }

                @Override
                public void addRPCInvokeAdapter(RPCInvokeAdapter adapter)
                {
                    plugin.addInvokeAdapter(adapter);
                }

                @Override
                public void removeRPCInvokeAdapter(RPCInvokeAdapter adapter)
                {
                    plugin.removeInvokeAdapter(adapter);
                }
            };

            alertIndicator = new WAlertIndicator(objectRemotable);

            filterButton = new UFilterButton(pPlugin.pluginName, objectRemotable);

            inputTypeLabel = WFeedPanel.createServiceTypeLabel();
            inputTypeLabel.setBorder(new EmptyBorder(1, 5, 0, 0));
            inputTypeLabel.setVisible(false);

            hSpace = new JPanel();
            hSpace.setOpaque(false);

            JLabel patchLabel = new JLabel("Patch");
            patchLabel.setOpaque(false);

            // Card one holds the Patch label and patch combo, card two is blank; updateState shows
            // card one while this plugin has no children and the blank card once it has.
            JPanel jp1 = new JPanel(new GridBagLayout());
            jp1.setOpaque(false);
            GridBagConstraints constraints = new GridBagConstraints();
            constraints.fill = GridBagConstraints.BOTH;
            constraints.gridy = 0;
            constraints.gridx = 0;
            constraints.weightx = 0;
            constraints.weighty = 1.0;
            constraints.insets = new Insets(0, 0, 0, 0);
            jp1.add(patchLabel, constraints);

            constraints.gridy = 0;
            constraints.gridx = 1;
            constraints.weightx = 1.0;
            constraints.weighty = 1.0;
            constraints.insets = new Insets(0, 7, 0, 0);
            jp1.add(patchCombo, constraints);

            JPanel jp2 = new JPanel(new GridBagLayout());
            jp2.setOpaque(false);

            routingLayout = new CardLayout();
            routingPanel = new JPanel(routingLayout);
            routingPanel.setOpaque(false);
            routingPanel.add(jp1);
            routingPanel.add(jp2);

            // No text; ticking copies the state into plugin.routing.enabled and refreshes.
            pluginCheck = new JCheckBox("", plugin.routing.enabled);
            pluginCheck.setOpaque(false);
            pluginCheck.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    JCheckBox chkbox = (JCheckBox) e.getSource();
                    boolean newEnable = chkbox.isSelected();
                    plugin.routing.enabled = newEnable;
                    if (WFPluginListPanel.this.isDisplayable())
                        feedPanel.getSetupProvider().setUnsavedWork();
                    updateState();
                }
            });
        }

        /**
         * Runs the inherited refresh first, then re-enables the check box (undoing a work lock),
         * ties the combo and filter button to the enabled flag and picks the routing card by child
         * count.
         */
        public void updateState()
        {
            super.updateState();
            pluginCheck.setEnabled(true);
            pluginCombo.setEnabled(routing.enabled);
            updateFilterButtonEnable();

            if (routing.plugins.size() == 0)
                routingLayout.first(routingPanel);
            else
                routingLayout.last(routingPanel);
        }

        /**
         * Locking disables the check box and combo after the inherited lock; unlocking leaves them
         * for the next updateState.
         */
        public void setWorkLock(boolean lock)
        {
            super.setWorkLock(lock);
            if (lock)
            {
                pluginCheck.setEnabled(false);
                pluginCombo.setEnabled(false);
            }
        }

        /**
         * Recomputes options from the parent. inputType comes from parent.getServiceType(plugin),
         * so the plugin must already be in the parent's routing.plugins, or a PluginCtl parent
         * returns -1. Under a jack of service type 3, inputType is 0x1003, the label stays hidden
         * because 0x2000 is absent, and options for type 3 load.
         */
        public void updateProcessingOptions()
        {
            inputType = parentCtl.getServiceType(plugin);
            inputTypeLabel.setText(ParsecTools.getServiceTypeText(inputType));
            updateInputTypeVisible();

            int outputType = inputType < 0 ? -1 : inputType & 0xff;
            FilterSpec[] filterSpecs = null;
            // No options are fetched when the base type is 0 or unknown; the combo then gets null.
            if (outputType > 0)
                filterSpecs = feedPanel.getSetupProvider().getSourcePluginOptions(outputType);

            pluginCombo.setFilterOptions(filterSpecs);
            // Re-read because the new options may lack the old choice; getServiceType needs
            // inputType and filterSpec current before super.updateProcessingOptions runs.
            filterSpec = pluginCombo.getVerifiedFilterSpec();

            filterButton.setFilterSpec(filterSpec);
            updateFilterButtonEnable();
            super.updateProcessingOptions();
        }
    }

    /**
     * Next free grid row; two rows per plugin, never decremented, so a removed plugin leaves empty
     * rows.
     */
    private int rowCount = 0;

    private void buildUI()
    {
        setLayout(new GridBagLayout());
        // The slightly darker background and the border on every side but the right set each
        // nesting level apart from its parent.
        setBackground(WFeedPanel.darker(getBackground(), 0.96));
        setBorder(new MatteBorder(1, 1, 1, 0, WFeedPanel.darker(getBackground(), 0.85)));
    }

    /**
     * Only builds, refreshes and lays out the control: columns 0 to 9 on one row, then its child
     * list across the next. It neither adds pPlugin to the parent's routing nor computes options;
     * addNewPlugin does both around it.
     */
    PluginCtl addPlugin(MediaSource.Plugin pPlugin)
    {
        PluginCtl pc = new PluginCtl(feedPanel, parentCtl, pPlugin);
        pc.updateState();

        int intv = 4;
        int ext = 4;

        GridBagConstraints constraints;
        constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.BOTH;
        constraints.gridy = rowCount;
        constraints.gridx = 0;
        constraints.insets = new Insets(intv, ext, intv, 0);
        add(pc.pluginCheck, constraints);

        constraints.gridy = rowCount;
        constraints.gridx = 1;
        constraints.insets = new Insets(intv, 0, intv, 0);
        add(pc.inputTypeLabel, constraints);

        constraints.gridy = rowCount;
        constraints.gridx = 2;
        constraints.insets = new Insets(intv, 5, intv, 0);
        add(pc.pluginCombo, constraints);

        constraints.gridy = rowCount;
        constraints.gridx = 3;
        constraints.insets = new Insets(intv, 3, intv, 0);
        add(pc.alertIndicator, constraints);

        constraints.gridy = rowCount;
        constraints.gridx = 4;
        constraints.insets = new Insets(intv, 3, intv, 0);
        add(pc.filterButton, constraints);

        constraints.gridy = rowCount;
        constraints.gridx = 5;
        constraints.insets = new Insets(intv, 0, intv, 0);
        add(pc.outputTypeLabel, constraints);

        constraints.gridy = rowCount;
        constraints.gridx = 6;
        constraints.weightx = 1.0;
        constraints.insets = new Insets(intv, 0, intv, 0);
        add(pc.hSpace, constraints);
        constraints.weightx = 0.0;

        constraints.gridy = rowCount;
        constraints.gridx = 7;
        constraints.insets = new Insets(intv, 15, intv, 0);
        add(pc.routingPanel, constraints);

        constraints.gridy = rowCount;
        constraints.gridx = 8;
        constraints.insets = new Insets(intv, 15, intv, 0);
        add(pc.dspAddButton, constraints);

        constraints.gridy = rowCount;
        constraints.gridx = 9;
        constraints.insets = new Insets(intv, 5, intv, ext);
        add(pc.dspRemoveButton, constraints);

        rowCount++;

        constraints.gridx = 0;
        constraints.gridy = rowCount;
        constraints.weightx = 1.0;
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        // Each nesting level adds another 15-pixel indent to the child list.
        constraints.insets = new Insets(0, 15, 0, 0);
        add(pc.pluginListPanel, constraints);
        constraints.weightx = 0.0;
        constraints.gridwidth = 1;

        rowCount++;

        return pc;
    }

    public WFPluginListPanel(WFeedPanel pFeedPanel, RoutingCtl pParentCtl)
    {
        feedPanel = pFeedPanel;
        parentCtl = pParentCtl;
        buildUI();
    }

    /**
     * Appending to the parent's routing before addPlugin and updateProcessingOptions lets
     * getServiceType find the plugin's lane; otherwise inputType would be -1 and no options would
     * load. revalidate then re-lays out the grid.
     */
    public void addNewPlugin()
    {
        MediaSource.Plugin plugin = new MediaSource.Plugin();
        parentCtl.routing.plugins.add(plugin);
        if (isDisplayable())
            feedPanel.getSetupProvider().setUnsavedWork();
        PluginCtl pc = addPlugin(plugin);
        pc.updateProcessingOptions();
        revalidate();
    }

}
