/*
 * Lays out one two-row block per jack in a GridBagLayout. The first row holds the jack's controls:
 * enable check, optional comment, output type, the Auto/Patch toggles with the patch combo, and
 * the DSP add and remove controls. The second row holds the jack's plugin list, indented. JackCtl
 * binds those widgets to the jack's routing, writing user changes straight into jack.routing and
 * calling updateState to redraw. addJack builds a JackCtl, refreshes it, then places its widgets;
 * JackCtl.remove takes them back out and leaves the trunk list panel's jackList. Edits mark
 * unsaved work with the setup provider only while the panel is displayable.
 */
package jalmera.parsec.pplx;

import jalmera.parsec.MediaSource;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;

public class WFJackListPanel extends WFRoutingPanel
{

    private WFeedPanel          feedPanel;
    private MediaSource.Trunk   trunk;

    /**
     * Routing controls for a single jack; addJack positions both the widgets created here and the
     * inherited outputTypeLabel, patchCombo, dspAddButton and pluginListPanel.
     */
    class JackCtl extends RoutingCtl
    {

        WFTrunkListPanel          trunkListPanel;

        protected MediaSource.Jack jack;
        protected JCheckBox       jackCheck;
        protected JPanel          hSpace;
        protected JToggleButton   autoRoutingButton;
        protected JToggleButton   patchRoutingButton;
        protected JSeparator      separator;
        protected JPanel          dspRemovePanel;
        protected JLabel          commentLabel;

        /**
         * Ignores the plugin argument, so every child of a jack sees the jack's own service type
         * with 0x1000 added; a child PluginCtl masks with 0xff to get it back, e.g. serviceType 3
         * gives 0x1003 and plugin options for type 3.
         */
        @Override
        protected int getServiceType(MediaSource.Plugin plugin)
        {
            return 0x1000 | jack.serviceType;
        }

        @Override
        protected void remove()
        {
            // Each widget is detached from the container addJack put it in; getParent() is null
            // for a widget never added, so remove must only run on a control that addJack has laid
            // out.
            jackCheck.getParent().remove(jackCheck);
            outputTypeLabel.getParent().remove(outputTypeLabel);
            hSpace.getParent().remove(hSpace);
            autoRoutingButton.getParent().remove(autoRoutingButton);
            patchRoutingButton.getParent().remove(patchRoutingButton);
            separator.getParent().remove(separator);
            patchCombo.getParent().remove(patchCombo);
            dspAddButton.getParent().remove(dspAddButton);
            dspRemovePanel.getParent().remove(dspRemovePanel);
            // commentLabel exists only when the jack had a comment at addJack time.
            if (commentLabel != null)
                commentLabel.getParent().remove(commentLabel);
            pluginListPanel.getParent().remove(pluginListPanel);

            // Leaves the list the constructor joined before the inherited cleanup runs.
            trunkListPanel.jackList.remove(this);
            super.remove();
        }

        /**
         * Joins the trunk list panel's jackList at construction, so the control is listed there
         * even before addJack places its widgets.
         */
        public JackCtl(WFeedPanel pFeedPanel, WFTrunkListPanel pTrunkListPanel, MediaSource.Jack pJack)
        {
            super(pFeedPanel, pJack.routing);

            trunkListPanel = pTrunkListPanel;
            jack = pJack;
            trunkListPanel.jackList.add(this);

            hSpace = new JPanel();
            hSpace.setOpaque(false);

            separator = new JSeparator(JSeparator.VERTICAL);
            separator.setOpaque(false);

            autoRoutingButton = new JToggleButton("Auto");
            autoRoutingButton.setOpaque(false);
            autoRoutingButton.setMargin(new Insets(0, 4, 0, 4));
            autoRoutingButton.setBorderPainted(false);
            autoRoutingButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // Switching to Auto only acts when a patch is set; a null patch is what
                    // updateState reads as auto mode, and the combo selection is cleared to match.
                    if (jack.routing.patch != null)
                    {
                        jack.routing.patch = null;
                        patchCombo.setSelectedItem(null);
                        // Unsaved work is flagged only while the panel sits in a displayable
                        // hierarchy.
                        if (WFJackListPanel.this.isDisplayable())
                            feedPanel.getSetupProvider().setUnsavedWork();
                        updateState();
                    }
                }
            });

            patchRoutingButton = new JToggleButton("Patch");
            patchRoutingButton.setOpaque(false);
            patchRoutingButton.setMargin(new Insets(0, 4, 0, 4));
            patchRoutingButton.setBorderPainted(false);
            patchRoutingButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // Any non-null patch makes updateState select Patch; the combo starts on its
                    // first entry.
                    if (jack.routing.patch == null)
                    {
                        jack.routing.patch = "";
                        patchCombo.setSelectedIndex(0);
                        if (WFJackListPanel.this.isDisplayable())
                            feedPanel.getSetupProvider().setUnsavedWork();
                        updateState();
                    }
                }
            });

            // The group keeps Auto and Patch mutually exclusive, so selecting one in updateState
            // deselects the other.
            ButtonGroup bg = new ButtonGroup();
            bg.add(autoRoutingButton);
            bg.add(patchRoutingButton);

            JPanel jp1 = new JPanel();
            jp1.setOpaque(false);
            
            // CardLayout sizes the panel to its largest card, so this column keeps the remove
            // button's width whichever card is showing.
            dspRemovePanel = new JPanel();
            dspRemovePanel.setOpaque(false);
            dspRemovePanel.setLayout(new CardLayout());
            dspRemovePanel.add(jp1);
            dspRemovePanel.add(dspRemoveButton);
            
            // The check box starts from the stored enabled flag; its listener copies the new state
            // back into jack.routing and refreshes.
            jackCheck = new JCheckBox(jack.jackName, jack.routing.enabled);
            jackCheck.setOpaque(false);
            jackCheck.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    JCheckBox chkbox = (JCheckBox) e.getSource();
                    boolean newEnable = chkbox.isSelected();
                    jack.routing.enabled = newEnable;
                    if (WFJackListPanel.this.isDisplayable())
                        feedPanel.getSetupProvider().setUnsavedWork();
                    updateState();
                }
            });
        }

        /**
         * super.updateState runs first and the jack-specific widgets are set after it. With no
         * plugins the jack offers the Auto/Patch choice and hides the DSP remove panel; once it
         * has plugins the choice is hidden and the remove panel shown. PluginCtl.remove calls its
         * parent's updateState, so removing the last plugin brings the choice back.
         */
        public void updateState()
        {
            super.updateState();
            // Re-enabled unconditionally, which undoes an earlier setWorkLock(true).
            jackCheck.setEnabled(true);
            if (routing.plugins.size() == 0)
            {
                autoRoutingButton.setVisible(true);
                patchRoutingButton.setVisible(true);
                patchCombo.setVisible(true);
                if (routing.patch != null)
                    patchRoutingButton.setSelected(true);
                else
                    autoRoutingButton.setSelected(true);
                separator.setVisible(true);
                dspRemovePanel.setVisible(false);
            }
            else
            {
                autoRoutingButton.setVisible(false);
                patchRoutingButton.setVisible(false);
                patchCombo.setVisible(false);
                separator.setVisible(false);
                dspRemovePanel.setVisible(true);
            }

            // The toggles follow the enabled flag even while hidden, so they are correct when
            // shown again.
            autoRoutingButton.setEnabled(routing.enabled);
            patchRoutingButton.setEnabled(routing.enabled);
        }

        /**
         * Locking disables the jack's own controls after the inherited lock; unlocking changes
         * nothing here, and the next updateState turns them on again.
         */
        public void setWorkLock(boolean lock)
        {
            super.setWorkLock(lock);
            if (lock)
            {
                jackCheck.setEnabled(false);
                autoRoutingButton.setEnabled(false);
                patchRoutingButton.setEnabled(false);
            }
        }
    }

    /**
     * Next free grid row. Each jack takes two rows and the count never goes down; rows left by a
     * removed jack simply stay empty.
     */
    private int rowCount = 0;

    private void buildUI()
    {
        setLayout(new GridBagLayout());
    }

    /**
     * Builds the control and refreshes it before layout, then places its widgets in columns 0 to 9
     * of row rowCount and its plugin list across the next row. With two jacks already added,
     * rowCount is 4, this jack uses rows 4 and 5, and rowCount ends at 6.
     */
    JackCtl addJack(WFTrunkListPanel pTrunkListPanel, MediaSource.Jack pJack)
    {
        JackCtl tc = new JackCtl(feedPanel, pTrunkListPanel, pJack);
        tc.updateState();

        int intv = 4;
        int ext = 4;

        GridBagConstraints constraints;
        constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.BOTH;
        constraints.gridy = rowCount;
        constraints.gridx = 0;
        constraints.insets = new Insets(intv, ext, intv, 0);
        add(tc.jackCheck, constraints);

        // Column 1 stays empty without a comment, and commentLabel stays null, which remove
        // checks.
        if (pJack.comment != null)
        {
            constraints.gridy = rowCount;
            constraints.gridx = 1;
            constraints.insets = new Insets(intv, 7, intv, 0);
            tc.commentLabel = new JLabel(pJack.comment);
            add(tc.commentLabel, constraints);
        }

        constraints.gridy = rowCount;
        constraints.gridx = 2;
        constraints.insets = new Insets(intv, 0, intv, 0);
        add(tc.outputTypeLabel, constraints);

        constraints.gridy = rowCount;
        constraints.gridx = 3;
        // Only the spacer takes extra width, pushing the routing buttons right; weightx is reset
        // so later cells get none.
        constraints.weightx = 1.0;
        constraints.insets = new Insets(intv, 0, intv, 0);
        add(tc.hSpace, constraints);
        constraints.weightx = 0.0;

        constraints.gridy = rowCount;
        constraints.gridx = 4;
        constraints.insets = new Insets(intv, 15, intv, 0);
        add(tc.autoRoutingButton, constraints);

        constraints.gridy = rowCount;
        constraints.gridx = 5;
        constraints.insets = new Insets(intv, 6, intv, 0);
        add(tc.separator, constraints);

        constraints.gridy = rowCount;
        constraints.gridx = 6;
        constraints.insets = new Insets(intv, 5, intv, 0);
        add(tc.patchRoutingButton, constraints);

        constraints.gridy = rowCount;
        constraints.gridx = 7;
        constraints.insets = new Insets(intv, 0, intv, 0);
        add(tc.patchCombo, constraints);

        constraints.gridy = rowCount;
        constraints.gridx = 8;
        constraints.insets = new Insets(intv, 15, intv, 0);
        add(tc.dspAddButton, constraints);

        constraints.gridy = rowCount;
        constraints.gridx = 9;
        constraints.insets = new Insets(intv, 5, intv, ext);
        add(tc.dspRemovePanel, constraints);

        rowCount++;

        constraints.gridy = rowCount;
        constraints.gridx = 0;
        constraints.weightx = 1.0;
        // REMAINDER spans the plugin list over all columns, indented 15 pixels under the jack's
        // row.
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.insets = new Insets(0, 15, 0, 0);
        add(tc.pluginListPanel, constraints);
        constraints.weightx = 0.0;
        constraints.gridwidth = 1;

        rowCount++;

        return tc;
    }

    public WFJackListPanel(WFeedPanel pFeedPanel, MediaSource.Trunk pTrunk)
    {
        feedPanel = pFeedPanel;
        trunk = pTrunk;
        buildUI();
    }

}
