/*
 * Shows a DSP source as one row. On the left are a fork check box with its type label, a mode
 * combo offering "transparent" or "transform", and patch controls. On the right are the patch
 * label, the inherited patch combo and the menu button. The row is built in the constructor after
 * the superclass. The childContainerChanged override then shows the right-hand patch label and
 * combo only while the panel has no child panels.
 */
package jalmera.parsec.setup;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class WSourceDSPPanel extends WRoutingPanel {
    /**
     * patchLabel is kept as a field because childContainerChanged changes its visibility after the
     * row has been built.
     */
    private JLabel forkTypeLabel, patchLabel;

    // Private methods -----------------------------------------------------------------------------------------------

    private JPanel buildControlPanel() {
        JPanel rowPanel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();

        rowPanel.setOpaque(false);
        // BOTH fill stretches each component to its whole grid cell, so controls of different
        // heights line up in the row.
        gbc.fill = GridBagConstraints.BOTH;

        JCheckBox forkCheck = new JCheckBox("");
        forkCheck.setOpaque(false);
        
        forkTypeLabel = WSetupPanel.createServiceTypeLabel();
        forkTypeLabel.setBorder(new EmptyBorder(1, 5, 0, 0));
        forkTypeLabel.setText("test");
    
        JComboBox<String> modeCombo = new JComboBox<String>(new String[] {"transparent", "transform"});
        modeCombo.setOpaque(false);

        JLabel patchTypeLabel = new JLabel("A");
        JPanel xp = new JPanel();
        xp.setOpaque(false);

        patchLabel = new JLabel("Patch");
        patchLabel.setOpaque(false);
    
        // Left ------------------------------------------------------------------------------------------------------

        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets = new Insets(0, 4, 0, 0);
        rowPanel.add(forkCheck, gbc);

        gbc.gridx = 1;
        gbc.gridy = 0;
        gbc.insets = new Insets(0, 0, 0, 0);
        rowPanel.add(forkTypeLabel, gbc);

        gbc.gridx = 2;
        gbc.gridy = 0;
        gbc.insets = new Insets(0, 5, 0, 0);
        rowPanel.add(modeCombo, gbc);

        gbc.gridx = 3;
        gbc.gridy = 0;
        gbc.insets = new Insets(0, 3, 0, 0);
        rowPanel.add(patchTypeLabel, gbc);

        gbc.gridx = 4;
        gbc.gridy = 0;
        gbc.insets = new Insets(0, 3, 0, 0);
        rowPanel.add(new JButton("Px"), gbc);

        gbc.gridx = 5;
        gbc.gridy = 0;
        gbc.insets = new Insets(0, 0, 0, 0);
        rowPanel.add(this.patchTypeLabel, gbc);

        // Right -----------------------------------------------------------------------------------------------------

        gbc.gridx = 6;
        gbc.gridy = 0;
        // The filler alone absorbs extra width and pushes the patch controls and menu button
        // right. The weight goes back to 0 so the reused constraints do not spread width to later
        // cells.
        gbc.weightx = 1;
        gbc.insets = new Insets(0, 0, 0, 0);
        rowPanel.add(xp, gbc);
        gbc.weightx = 0;
        
        gbc.gridx = 7;
        gbc.gridy = 0;
        gbc.insets = new Insets(0, 5, 0, 0);
        rowPanel.add(patchLabel, gbc);

        gbc.gridx = 8;
        gbc.gridy = 0;
        gbc.insets = new Insets(0, 7, 0, 0);
        // patchCombo is not created in this class; it comes from the superclass chain and is only
        // placed in this row.
        rowPanel.add(patchCombo, gbc);

        gbc.gridx = 10;
        gbc.gridy = 0;
        gbc.insets = new Insets(0, 5, 0, 0);
        rowPanel.add(getMenuButton(), gbc);

        return rowPanel;
    }

    // Protected methods ---------------------------------------------------------------------------------------------

    @Override
    protected void childContainerChanged() {
        int childCount = getChildPanelCount();

        // Visibility follows the child count. A count of 0 shows both the patch label and the
        // combo, and any count of 1 or more hides both.
        if (childCount == 0) {
            patchLabel.setVisible(true);
            patchCombo.setVisible(true);
        }
        else {
            patchLabel.setVisible(false);
            patchCombo.setVisible(false);
        }
    }

    // Public methods ------------------------------------------------------------------------------------------------

    public WSourceDSPPanel(SetupProvider sp, SetupSchema.Element si) {
        super(sp, si);

        setControlPanel(buildControlPanel());
        childIndent = 15;
    }
}
