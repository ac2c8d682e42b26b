/*
 * Setup panel for feed elements. The constructor passes the schema to WSetupPanel, installs a
 * one-row control panel and sets the child indent to 15. The row shows the element's title, a
 * filler that takes all spare width, the superclass's parameter label and its menu button.
 */
package jalmera.parsec.setup;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class WFeedPanel extends WSetupPanel
{
  /**
   * Columns 1, 3, 5 and 10 fix the order. The parameter label sits 10 pixels right of the filler
   * and the button 5 pixels after it, and weightx returns to 0 after the filler so neither of them
   * stretches.
   */
  private JPanel buildControlPanel()
  {
    JPanel controlPanel = new JPanel(new GridBagLayout());
    controlPanel.setOpaque(false);

    GridBagConstraints gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.fill = GridBagConstraints.BOTH;

    JLabel titleLabel = new JLabel(getElementSchema().toString());
    titleLabel.setOpaque(false);

    JPanel templatePanel = new JPanel();
    templatePanel.setOpaque(false);

    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.insets = new Insets(0, 0, 0, 0);
    controlPanel.add(titleLabel, gridBagConstraints);
    
    gridBagConstraints.gridx = 3;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new Insets(0, 0, 0, 0);
    controlPanel.add(templatePanel, gridBagConstraints);

    gridBagConstraints.weightx = 0.0;
    gridBagConstraints.gridx = 5;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.insets = new Insets(0, 10, 0, 0);
    controlPanel.add(getParameterLabel(), gridBagConstraints);

    gridBagConstraints.gridx = 10;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.insets = new Insets(0, 5, 0, 0);
    controlPanel.add(getMenuButton(), gridBagConstraints);

    return controlPanel;
  }

  public WFeedPanel(SetupProvider provider,
    SetupSchema.Element elementSchema)
  {
    super(provider, elementSchema);
    setControlPanel(buildControlPanel());
    childIndent = 15;
  }
}
