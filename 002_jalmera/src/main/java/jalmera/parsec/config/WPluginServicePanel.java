/*
 * Routing panel for a plugin service that builds its own control row and installs it. The row
 * holds the service name field, the patch type label, a stretching spacer, the "Patch" label, the
 * patch combo and the menu button. childContainerChanged shows the patch label and combo only
 * while the panel has no child panels, and children are indented by 15.
 */
package jalmera.parsec.config;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class WPluginServicePanel extends WRoutingPanel
{
	/*============================
	 * ---- panel construction ----
	 */

	private JTextField serviceNameField;
	private JLabel patchLabel;


	private JPanel buildControlPanel()
	{
		JPanel ctrlPanel = new JPanel(new GridBagLayout());
		ctrlPanel.setOpaque(false);
		
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		
		/*=== Module serivce name ===*/
		serviceNameField = new JTextField(14);
		
		// Empty spacer that takes all spare width through weightx 1.0 and pushes the later cells
		// to the right.
		JPanel xsppr = new JPanel();
		xsppr.setOpaque(false);
		
		/* ---- create patch label ---- */
		patchLabel = new JLabel("Patch");
		patchLabel.setOpaque(false);
		
		gbc.gridx = 0; gbc.gridy = 0;
		gbc.insets = new Insets(0, 0, 0, 0);
		ctrlPanel.add(serviceNameField, gbc);
		
		gbc.gridx = 2; gbc.gridy = 0;
		gbc.insets = new Insets(0, 0, 0, 0);
		ctrlPanel.add(patchTypeLabel, gbc);
		
		gbc.gridx = 6; gbc.gridy = 0;
		gbc.weightx = 1.0;
		gbc.insets = new Insets(0, 0, 0, 0);
		ctrlPanel.add(xsppr, gbc);
		
		// The weight is reset so the later cells keep their preferred width.
		gbc.weightx = 0.0;
		gbc.gridx = 7; gbc.gridy = 0;
		gbc.insets = new Insets(0, 5, 0, 0);
		ctrlPanel.add(patchLabel, gbc);
		
		gbc.gridx = 8; gbc.gridy = 0;
		gbc.insets = new Insets(0, 7, 0, 0);
		// The base constructor already placed patchCombo in the inherited control panel; adding it
		// here moves it, since a Swing component has only one parent.
		ctrlPanel.add(patchCombo, gbc);
		
		gbc.gridx = 10; gbc.gridy = 0;
		gbc.insets = new Insets(0,5, 0, 0);
		ctrlPanel.add(getMenuButton(), gbc);
	
		return ctrlPanel;	
	}

	/*============================
	 * ---- structural logic ----
	 */
	    
    protected void childContainerChanged()
    {
    	// For example, adding the first child hides both the label and the combo, and removing the
    	// last child shows them again.
    	if (getChildPanelCount() == 0) {
			patchLabel.setVisible(true);
			patchCombo.setVisible(true);
		}
		else {
			patchLabel.setVisible(false);
			patchCombo.setVisible(false);
		} 
    }
    
    /*================================
	 * ---- constructor ----
	 */
	
	public WPluginServicePanel(SetupProvider setupProvider, ConfigSchema.Element setupModule)
	{
		super(setupProvider, setupModule);

		// Built after the base constructor, so patchCombo already exists when the row is
		// assembled.
		setControlPanel( buildControlPanel() );
		
		childIndent = 15;
	}
}
