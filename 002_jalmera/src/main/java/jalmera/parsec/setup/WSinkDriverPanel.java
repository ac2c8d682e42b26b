/*
 * Builds a single-row control panel that shows the element schema's name, a stretching spacer and
 * the menu button. The constructor installs that row as the panel's first component and indents
 * child panels by 15 pixels.
 */
package jalmera.parsec.setup;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Sink driver setup panel showing the element name and the menu button.
 */
@SuppressWarnings("serial")
public class WSinkDriverPanel extends WSetupPanel {
  
  /**
   * Builds the control panel of this setup panel.
   * 
   * @return This panel's control panel.
   */
  private JPanel buildControlPanel() {
    JPanel controlPanel = new JPanel(new GridBagLayout());
    controlPanel.setOpaque(false);
    GridBagConstraints gc = new GridBagConstraints();
    gc.fill = GridBagConstraints.BOTH;
    // The label uses the schema element's toString, the same text that follows "New" in the
    // parent's create menu.
    JLabel driverLabel = new JLabel(getElementSchema().toString());
    driverLabel.setOpaque(false);

    JPanel glue = new JPanel();
    glue.setOpaque(false);

    gc.gridx = 1;
    gc.gridy = 0;
    gc.insets = new Insets(0, 0, 0, 0);
    controlPanel.add(driverLabel, gc);

    gc.gridx = 3;
    gc.gridy = 0;
    gc.weightx = 1;
    gc.insets = new Insets(0, 0, 0, 0);
    controlPanel.add(glue, gc);

    // The constraints object is shared, so the weight is reset before the menu button is added.
    gc.weightx = 0;
    gc.gridx = 10;
    gc.gridy = 0;
    gc.insets = new Insets(0, 5, 0, 0);
    controlPanel.add(getMenuButton(), gc);

    return controlPanel;
  }
  
  public WSinkDriverPanel(SetupProvider setupProvider,
      SetupSchema.Element schemaItem) {
    super(setupProvider, schemaItem);
    setControlPanel(buildControlPanel());
    // Setting the indent after the super constructor still takes effect, because layout and sizing
    // read it on each pass.
    childIndent = 15;
  }
  
}
