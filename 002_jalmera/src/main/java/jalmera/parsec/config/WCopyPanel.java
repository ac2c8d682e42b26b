/*
 * Builds its own control panel for a copy element and puts it in place of the inherited one. The
 * row holds a stretching spacer, a patch label, a patch combo and the menu button.
 */
package jalmera.parsec.config;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class WCopyPanel extends WConfigPanel {

	private JLabel patchLabel;
	private WPatchCombo patchCombo;
	
	private JPanel buildControlPanel() {
		JPanel wgp = new JPanel(new GridBagLayout());
		wgp.setOpaque(false);
		GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.BOTH;
        
		JPanel spacerPanel = new JPanel();
		spacerPanel.setOpaque(false);
        
		patchLabel = new JLabel("Patch");
		patchLabel.setOpaque(false);
		patchCombo = new WPatchCombo();
        
        // The spacer alone gets weightx 1, so it takes all the spare width and pushes the other
        // controls to the right.
        gbc.gridx = 6; gbc.gridy = 0; gbc.weightx = 1; gbc.insets = new Insets(0, 0, 0, 0);
        wgp.add(spacerPanel, gbc);
        // Reset to 0 so the label, combo and menu button keep their preferred widths.
        gbc.weightx = 0;
        gbc.gridx = 7; gbc.gridy = 0; gbc.insets = new Insets(0, 5, 0, 0);
        wgp.add(patchLabel, gbc);
        gbc.gridx = 8; gbc.gridy = 0; gbc.insets = new Insets(0, 7, 0, 0);
        wgp.add(patchCombo, gbc);
        gbc.gridx = 10; gbc.gridy = 0; gbc.insets = new Insets(0, 5, 0, 0);
        wgp.add(getMenuButton(), gbc);
		return wgp;
	}
	
    public WCopyPanel(SetupProvider setupProvider, ConfigSchema.Element configElement) {
        super(setupProvider, configElement);
        // Runs after the super constructor, replacing its control panel.
        setControlPanel(buildControlPanel());
        childIndent = 15;
    }
    
}
