/*
 * Shows a top-level system node: its control row carries only a label with the schema's text, its
 * popup offers only items for new children, and children are laid out without indent.
 */
package jalmera.parsec.config;

import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * This panel represents a system configuration node.
 */
public class WSystemPanel extends WConfigPanel {

  private void amendControlPanel(JPanel panel) {
    GridBagConstraints gc = new GridBagConstraints();
    gc.fill = GridBagConstraints.BOTH;
    JLabel styleLabel = new JLabel(getElementSchema().toString());
    styleLabel.setOpaque(false);
    // Column 18 places the label at the right end of the row.
    gc.gridx = 18;
    gc.gridy = 0;
    gc.insets = new Insets(0, 0, 0, 0);
    panel.add(styleLabel, gc);
  }


  //******* Configuration *******

  protected void buildPopupMenu(UMenuButton owner) {
    addPopupItemsNew(owner);
  }


  //******* Life Cycle *******

  public WSystemPanel(SetupProvider sprov, ConfigSchema.Element elem) {
    super(sprov, elem);
    childIndent = 0;
    amendControlPanel(getControlPanel());
  }

}
