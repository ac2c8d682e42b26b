/*
 * Shows a trunk element as one row with a title component, the parameter label and the menu
 * button. The schema element's mod flags decide whether the title is a plain label or a check box.
 * The constructor must copy those flags before building the row. Afterwards, when the IDN reader
 * bit is set, both putSetupValue and putAttrib rebuild the check box text from the current anchor
 * number and name.
 */
package jalmera.parsec.setup;

import jalmera.parsec.ParsecException;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class WTrunkPanel extends WSetupPanel {
    /**
     * Bit set copied from the schema element in the constructor; it stays 0 when the element is
     * null, which selects the plain label title.
     */
    private int modFlags;
    /**
     * Set in buildControlPanel. It is a JCheckBox whenever MODFLAG_IDNREADER is set, and the casts
     * in putSetupValue and putAttrib rely on that.
     */
    private JComponent titleComp;

    // Private methods -----------------------------------------------------------------------------------------------

    private JPanel buildControlPanel() {
        JPanel rowPanel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();

        rowPanel.setOpaque(false);
        gbc.fill = GridBagConstraints.BOTH;

        // The IDN reader bit is tested first, so modFlags 3 (both bits) gets the blank check box
        // whose text is filled in later. Only 2 on its own gives the fixed "Stream" box.
        if ((modFlags & MODFLAG_IDNREADER) != 0)
            titleComp = new JCheckBox();
        else if ((modFlags & MODFLAG_WAVREADER) != 0)
            titleComp = new JCheckBox("Stream");
        else
            titleComp = new JLabel(getElementSchema().toString());

        titleComp.setOpaque(false);

        JPanel xp = new JPanel();
        xp.setOpaque(false);

        // Left ------------------------------------------------------------------------------------------------------

        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets = new Insets(0, 0, 0, 0);
        rowPanel.add(titleComp, gbc);

        // Right -----------------------------------------------------------------------------------------------------

        gbc.gridx = 3;
        gbc.gridy = 0;
        gbc.weightx = 1;
        gbc.insets = new Insets(0, 0, 0, 0);
        rowPanel.add(xp, gbc);
        gbc.weightx = 0;

        gbc.gridx = 5;
        gbc.gridy = 0;
        gbc.insets = new Insets(0, 10, 0, 0);
        rowPanel.add(getParameterLabel(), gbc);

        gbc.gridx = 10;
        gbc.gridy = 0;
        gbc.insets = new Insets(0, 5, 0, 0);
        rowPanel.add(getMenuButton(), gbc);

        return rowPanel;
    }

    // Public methods ------------------------------------------------------------------------------------------------

    public WTrunkPanel(SetupProvider sp, SetupSchema.Element se) {
        super(sp, se);

        // This must happen before buildControlPanel below, because the title choice reads
        // modFlags.
        if (se != null)
            modFlags = se.getModFlags();

        setControlPanel(buildControlPanel());
        childIndent = 15;
    }

    @Override
    public void putSetupValue(String name, Object value) {
        super.putSetupValue(name, value);

        // Rebuilds the title as "Stream <anchorNum>: <name>"; for example, anchorNum 3 and name
        // "Left" give "Stream 3: Left". The superclass call comes first, so the rebuild runs after
        // the value has been handed on.
        if (name.equals("anchorNum") && ((modFlags & MODFLAG_IDNREADER) != 0)) {
            StringBuilder sb = new StringBuilder();
            sb.append("Stream ").append(getSetupValue("anchorNum")).append(": ");
            sb.append(getAttrib("name"));
            ((JCheckBox) titleComp).setText(sb.toString());
        }
    }

    @Override
    public void putAttrib(String name, String value) throws ParsecException {
        super.putAttrib(name, value);

        // Runs the same rebuild as putSetupValue, so a change to either the anchor number or the
        // name refreshes the check box text.
        if (name.equals("name") && ((modFlags & MODFLAG_IDNREADER) != 0)) {
            StringBuilder sb = new StringBuilder();
            sb.append("Stream ").append(getSetupValue("anchorNum")).append(": ");
            sb.append(getAttrib("name"));
            ((JCheckBox) titleComp).setText(sb.toString());
        }
    }

    // Constants -----------------------------------------------------------------------------------------------------

    public static final int MODFLAG_IDNREADER = 1;
    /**
     * Bit 2 is separate from bit 1, so both flags can be set in one modFlags value and each is
     * tested with a mask.
     */
    public static final int MODFLAG_WAVREADER = 2;
}
