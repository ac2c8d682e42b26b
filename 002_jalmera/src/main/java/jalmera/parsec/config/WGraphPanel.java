/*
 * Builds a minimal panel for a graph element: one control row with a stretching spacer, the
 * schema's title and the context menu button, and a popup menu that offers only the "new item"
 * entries. Child panels are not indented.
 */
package jalmera.parsec.config;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

/** 
 * Configuration panel for a graph element
 */
 
public class WGraphPanel extends WConfigPanel {
	
//------------------------------------------------------------------------------

	private JPanel buildControlPanel() {
		JPanel controlPanel = new JPanel(new GridBagLayout());
		controlPanel.setOpaque(false);
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		JLabel titleLabel = new JLabel(getElementSchema().toString());
		titleLabel.setOpaque(false);
		JPanel controlSeparator = new JPanel();
		controlSeparator.setOpaque(false);
		gbc.gridx = 3; gbc.gridy = 0;
		// The spacer alone takes weight 1.0, so it absorbs the spare width and pushes the title
		// and menu button to the right; the weight is reset so they do not stretch.
		gbc.weightx = 1.0;
		gbc.insets = new Insets(0, 0, 0, 0);
		controlPanel.add(controlSeparator, gbc);
		gbc.weightx = 0.0;
		gbc.gridx = 4; gbc.gridy = 0;
		gbc.insets = new Insets(0, 0, 0, 0);
		controlPanel.add(titleLabel, gbc);
		// Position the context menu button
		gbc.gridx = 10; gbc.gridy = 0;
		gbc.insets = new Insets(0, 5, 0, 0);
		controlPanel.add(getMenuButton(), gbc);
		
		return controlPanel;
	}
	
//------------------------------------------------------------------------------

	protected void buildPopupMenu(MenuButton menuButton) {
		// The popup holds only the entries for creating new items, with no further actions.
		addPopupItemsNew(menuButton);
	}
	
//------------------------------------------------------------------------------
	
// Establish a panel associated with a stem config element schema
	public WGraphPanel(SetupProvider provider, ConfigSchema.Element elementSchema) {
		// The control panel is built after super, since buildControlPanel reads the element schema
		// and menu button set up there.
		super(provider, elementSchema);
		// Build control panel
		setControlPanel(buildControlPanel());
		// Tweak content panel
		childIndent = 0;
	}
}
