/*
 * Builds the header row for a plugin driver element: the schema element's text as title, a spacer
 * that takes all extra width, and the menu button pushed to the right edge. Child panels get a
 * childIndent of 15.
 */
package jalmera.parsec.setup;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Plugin driver container panel.
 *  
 */
@SuppressWarnings ( "serial" )
public class WPluginDriverPanel extends WSetupPanel
{
	private
	JPanel buildControlPanel ( ) {
JPanel controlPanel;
JLabel titleLabel;
JPanel horSpacer;
GridBagConstraints c;

controlPanel = new JPanel ( new GridBagLayout() );
controlPanel.setOpaque ( false );
titleLabel = new JLabel ( getElementSchema().toString() );
titleLabel.setOpaque ( false );
horSpacer = new JPanel ( );
horSpacer.setOpaque ( false );

c = new GridBagConstraints ( );
c.fill = GridBagConstraints.BOTH;
// Columns 1, 3 and 10 leave unused indices between them; GridBagLayout gives empty columns no
// width, so the gaps add no space.
c.gridx = 1;
c.gridy = 0;
c.insets = new Insets ( 0, 00, 00, 00 );
controlPanel.add ( titleLabel, c );
c.gridx = 3;
c.gridy = 0;
c.weightx = 1.0;
c.insets = new Insets ( 0, 00, 00, 00 );
controlPanel.add ( horSpacer, c );
c.weightx = 0.0;
c.gridx = 10;
c.gridy = 0;
c.insets = new Insets ( 0, 5, 00, 00 );
controlPanel.add ( getMenuButton(), c );

return ( controlPanel );
		}

	public
	WPluginDriverPanel ( SetupProvider sp, SetupSchema.Element item ) {
		super ( sp, item );
		setControlPanel ( buildControlPanel() );
		childIndent = 15;
		}
}
