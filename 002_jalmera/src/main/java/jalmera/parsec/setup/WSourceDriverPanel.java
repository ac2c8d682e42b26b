/*
 * Shows a source driver as one row. The row holds the schema element's text as a title, a
 * stretching filler, and the menu button at the far right. The row is built in the constructor
 * after the superclass call, and child panels are indented by 15.
 */
package jalmera.parsec.setup;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class WSourceDriverPanel extends WSetupPanel {
    // Private methods -----------------------------------------------------------------------------------------------

    private JPanel buildControlPanel() {
        JPanel rowPanel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();

        rowPanel.setOpaque(false);
        gbc.fill = GridBagConstraints.BOTH;

        // The title text is taken once, at build time, from the schema element's toString and is
        // not changed later by this class.
        JComponent titleComp = new JLabel(getElementSchema().toString());
        titleComp.setOpaque(false);

        JPanel xp = new JPanel();
        xp.setOpaque(false);

        // Left ------------------------------------------------------------------------------------------------------

        gbc.gridx = 1;
        gbc.gridy = 0;
        gbc.insets = new Insets(0, 0, 0, 0);
        rowPanel.add(titleComp, gbc);

        // Right -----------------------------------------------------------------------------------------------------

        gbc.gridx = 3;
        gbc.gridy = 0;
        // The filler gets all spare width so the menu button stays at the right edge. The weight
        // is reset so the reused constraints give the button none.
        gbc.weightx = 1;
        gbc.insets = new Insets(0, 0, 0, 0);
        rowPanel.add(xp, gbc);
        gbc.weightx = 0;

        gbc.gridx = 10;
        gbc.gridy = 0;
        gbc.insets = new Insets(0, 5, 0, 0);
        rowPanel.add(getMenuButton(), gbc);

        return rowPanel;
    }

    // Public methods ------------------------------------------------------------------------------------------------

    public WSourceDriverPanel(SetupProvider sp, SetupSchema.Element si) {
        super(sp, si);

        setControlPanel(buildControlPanel());
        childIndent = 15;
    }
}
