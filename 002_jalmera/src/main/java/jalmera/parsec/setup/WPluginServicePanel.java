/*
 * Builds the header row for a plugin service element: a service name field, the inherited type
 * label, a spacer, a Patch label beside the inherited patchCombo, and the menu button.
 * childContainerChanged hides the Patch label and combo whenever the panel has child panels and
 * shows them when it has none.
 */
package jalmera.parsec.setup;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

		/**
	 * Plugin service wrapper panel.
		 *  
		 */
@SuppressWarnings ( "serial" )
public class WPluginServicePanel extends WRoutingPanel
{
	private
	JTextField
		serviceNameField;
	
	private
	JLabel
		patchLabel;

	private
	JPanel buildControlPanel ( ) {
JPanel controlPanel;
JPanel horSpacer;
GridBagConstraints c;

controlPanel = new JPanel ( new GridBagLayout() );
controlPanel.setOpaque ( false );

c = new GridBagConstraints ( );
c.fill = GridBagConstraints.BOTH;

// The field is created without a column count, so its initial text also sets its preferred width.
serviceNameField = new JTextField ( "XXXXXXXX" );
horSpacer = new JPanel ( );
horSpacer.setOpaque ( false );
patchLabel = new JLabel ( "Patch" );
patchLabel.setOpaque ( false );
c.gridx = 0;
c.gridy = 0;
c.insets = new Insets ( 0, 00, 00, 00 );
controlPanel.add ( serviceNameField, c );
c.gridx = 2;
c.gridy = 0;
c.insets = new Insets ( 0, 00, 00, 00 );
controlPanel.add ( patchTypeLabel, c );
// Only the spacer gets weight, so everything from column 7 on is pushed to the right edge.
c.gridx = 6;
c.gridy = 0;
c.weightx = 1.0;
c.insets = new Insets ( 0, 00, 00, 00 );
controlPanel.add ( horSpacer, c );
c.weightx = 0.0;
c.gridx = 7;
c.gridy = 0;
c.insets = new Insets ( 0, 5, 00, 00 );
controlPanel.add ( patchLabel, c );
c.gridx = 8;
c.gridy = 0;
c.insets = new Insets ( 0, 7, 00, 00 );
controlPanel.add ( patchCombo, c );
c.gridx = 10;
c.gridy = 0;
c.insets = new Insets ( 0, 5, 00, 00 );
controlPanel.add ( getMenuButton(), c );

return ( controlPanel );
		}

	@Override
	protected
	void childContainerChanged ( ) {
		if ( getChildPanelCount() == 0 ) {
			 patchLabel.setVisible ( true );
			patchCombo.setVisible ( true );
			}
		else {
			 patchLabel.setVisible ( false );
			patchCombo.setVisible ( false );
			}
		}

	public
	WPluginServicePanel ( SetupProvider sp, SetupSchema.Element elem ) {
		super ( sp, elem );
		setControlPanel ( buildControlPanel() );
		childIndent = 15;
		}

}
