/*
 * Builds the header row for a graph element: a stretching spacer, the element schema's text as
 * title, and the menu button at the right edge. The menu button's popup gets only the items that
 * addPopupItemsNew adds.
 */
package jalmera.parsec.setup;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class WGraphPanel extends WSetupPanel {

	private JPanel buildControlPanel ( ) {
JPanel controlPanel;
JLabel titleLabel;
JPanel horSpacer;
GridBagConstraints c;

controlPanel = new JPanel ( new GridBagLayout() );
controlPanel.setOpaque ( false );
horSpacer = new JPanel ( );
horSpacer.setOpaque ( false );
titleLabel = new JLabel ( getElementSchema().toString() );
titleLabel.setOpaque ( false );

// One constraints object is reused for every cell; GridBagLayout copies it on add, so each cell
// only differs in the fields changed before its add.
c = new GridBagConstraints ( );
c.fill = GridBagConstraints.BOTH;
c.gridx = 3;
c.gridy = 0;
c.weightx = 1.0;
c.insets = new Insets ( 0, 00, 00, 00 );
controlPanel.add ( horSpacer, c );
c.weightx = 0.0;
c.gridx = 4;
c.gridy = 0;
c.insets = new Insets ( 0, 00, 00, 00 );
controlPanel.add ( titleLabel, c );
c.gridx = 10;
c.gridy = 0;
c.insets = new Insets ( 0, 5, 00, 00 );
controlPanel.add ( getMenuButton(), c );

return ( controlPanel );
		}

	@Override
	protected
		void buildPopupMenu ( MenuButton menuButton ) {
		addPopupItemsNew ( menuButton );
		}

	public WGraphPanel ( SetupProvider sp, SetupSchema.Element elem ) {
		super ( sp, elem );
		setControlPanel ( buildControlPanel() );
		childIndent = 0;
		}

}
