/*
 * Shows a sink service as one row with an editable name field, a "type" label, the inherited
 * parameter label and the menu button, and allows at most one child panel beneath it. The
 * constructor builds the row once the superclass is set up. The "name" attribute is read and
 * written directly through the text field, and every other key goes to the superclass.
 */
package jalmera.parsec.setup;

import jalmera.parsec.ParsecException;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public class WSinkServicePanel extends WSetupPanel {

    private JTextField serviceNameField;

    // Private methods -----------------------------------------------------------------------------------------------

    private JPanel buildControlPanel() {
        JPanel rowPanel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();

        rowPanel.setOpaque(false);
        gbc.fill = GridBagConstraints.BOTH;

        // Assigned only here, so the "name" handling in putAttrib and getAttrib depends on the
        // constructor having built the row.
        serviceNameField = new JTextField(16);

        JPanel xp = new JPanel();
        xp.setOpaque(false);

        JLabel servTypeLabel = WSetupPanel.createServiceTypeLabel();
        servTypeLabel.setBorder(new EmptyBorder(1, 10, 0, 0));
        servTypeLabel.setText("type");
    
        // Left ------------------------------------------------------------------------------------------------------

        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets = new Insets(0, 0, 0, 0);
        rowPanel.add(serviceNameField, gbc);

        // Columns 1 and 3–5 hold nothing, so GridBagLayout gives them no width and the label sits
        // right after the name field.
        gbc.gridx = 2;
        gbc.gridy = 0;
        gbc.insets = new Insets(0, 0, 0, 0);
        rowPanel.add(servTypeLabel, gbc);

        // Right -----------------------------------------------------------------------------------------------------

        gbc.gridx = 6;
        gbc.gridy = 0;
        // Only the empty filler takes the spare width, which pushes the parameter label and menu
        // button to the right edge. Resetting the weight to 0 keeps the reused constraints from
        // giving later cells a share.
        gbc.weightx = 1;
        gbc.insets = new Insets(0, 0, 0, 0);
        rowPanel.add(xp, gbc);
        gbc.weightx = 0;
        
        gbc.gridx = 7;
        gbc.gridy = 0;
        gbc.insets = new Insets(0, 0, 0, 0);
        rowPanel.add(getParameterLabel(), gbc);

        gbc.gridx = 10;
        gbc.gridy = 0;
        gbc.insets = new Insets(0, 5, 0, 0);
        rowPanel.add(getMenuButton(), gbc);

        return rowPanel;
    }

    // Public methods ------------------------------------------------------------------------------------------------

    public WSinkServicePanel(SetupProvider sp, SetupSchema.Element si) {
        super(sp, si);

        setControlPanel(buildControlPanel());
        childIndent = 15;
    }

    @Override
    public void putAttrib(String key, String value) throws ParsecException {
        if (key.equals("name")) {
            serviceNameField.setText(value);
        }
        else
            super.putAttrib(key, value);
    }

    @Override
    public String getAttrib(String key) {
        return key.equals("name") ? serviceNameField.getText() : super.getAttrib(key);
    }

    @Override
    public void addChildPanel(WSetupPanel csp) {
        // With one child already present the count is 1, so a second add throws
        // IllegalArgumentException and never reaches the superclass.
        if (getChildPanelCount() > 0)
            throw new IllegalArgumentException("Only one child panel allowed");
        super.addChildPanel(csp);
    }
}
