/*
 * Lays out one control row with a transparent/transform combo box, a "Px" button, a stretching
 * spacer and the inherited menu button. The constructor installs that row as the panel's first
 * component and indents children by 15 pixels. Adding a second child panel is refused.
 */
package jalmera.parsec.setup;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;

/**
 * Sink DSP setup panel with a transparent/transform selector. It allows at
 * most one child panel.
 */
@SuppressWarnings("serial")
public class WSinkDSPPanel extends WSetupPanel {

  /**
   * Builds the control panel of this setup panel.
   * 
   * @return This panel's control panel.
   */
  private JPanel buildControlPanel() {
    JPanel controlPanel = new JPanel(new GridBagLayout());
    controlPanel.setOpaque(false);
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.fill = GridBagConstraints.BOTH;
    JComboBox<String> comboBox = new JComboBox<String>(new String[] {"transparent", "transform"});
    comboBox.setOpaque(false);

    JPanel glue = new JPanel();
    glue.setOpaque(false);

    gbc.gridx = 2;
    gbc.gridy = 0;
    gbc.insets = new Insets(0, 0, 0, 0);
    controlPanel.add(comboBox, gbc);

    gbc.gridx = 3;
    gbc.gridy = 0;
    gbc.insets = new Insets(0, 0, 0, 0);
    controlPanel.add(new JButton("Px"), gbc);
    
    gbc.gridx = 5;
    gbc.gridy = 0;
    gbc.weightx = 1;
    gbc.insets = new Insets(0, 0, 0, 0);
    // The spacer's weightx of 1 takes all spare width, which keeps the menu button against the
    // right edge.
    controlPanel.add(glue, gbc);

    // The constraints object is reused, so the weight must be reset or the menu button would
    // stretch as well.
    gbc.weightx = 0;
    gbc.gridx = 10;
    gbc.gridy = 0;
    gbc.insets = new Insets(0, 5, 0, 0);
    controlPanel.add(getMenuButton(), gbc);

    return controlPanel;
  }
  
  public WSinkDSPPanel(SetupProvider setupProvider,
      SetupSchema.Element elementSchema) {
    super(setupProvider, elementSchema);
    setControlPanel(buildControlPanel());
    childIndent = 15;
  }
  
  public void addChildPanel(WSetupPanel newPanel) {
    // The menu's create action catches this exception and shows it in an error dialog.
    if (getChildPanelCount() > 0)
      throw new IllegalArgumentException("Only one child panel allowed");
    super.addChildPanel(newPanel);
  }
  
}
