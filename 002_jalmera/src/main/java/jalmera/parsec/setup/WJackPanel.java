/*
 * Builds the header row for a jack element, choosing its title widget from the element's mod
 * flags, and keeps the "name" attribute in step with that widget. The constructor reads the flags
 * before building the row. The superclass constructor has already created patchTypeLabel and
 * patchCombo, which the row places. Auto and Patch toggles share one button group, and
 * childContainerChanged shows the routing controls only while the panel has no child panels.
 */
package jalmera.parsec.setup;

import jalmera.parsec.ParsecException;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

/**
 * Jack signal wrapper panel.
 *  
 */
@SuppressWarnings ( "serial" )
public class WJackPanel extends WRoutingPanel
{
	// Flags copied from the schema element; they stay 0 when the element is null, which selects
	// the plain label title.
	private
	int
		modFlags;
	
	private
	JComponent
		titleComp;

	private
	JToggleButton
		autoRoutingButton,
		patchRoutingButton;

	private
	JSeparator
		routingSeparator;

	// Bit masks tested against modFlags; MODFLAG_READER is 0x30, so either reader bit matches it.
	public static final
	int
		MODFLAG_IDNRTSERVER = 0x00000001,
		MODFLAG_IDNREADER	= 0x00000010,
		MODFLAG_WAVREADER	= 0x00000020,
		MODFLAG_READER		= MODFLAG_IDNREADER | MODFLAG_WAVREADER;

	private
	JPanel buildControlPanel ( ) {
JPanel controlPanel;
JPanel horSpacer;
GridBagConstraints c;

controlPanel = new JPanel ( new GridBagLayout() );
controlPanel.setOpaque ( false );

c = new GridBagConstraints ( );
c.fill = GridBagConstraints.BOTH;

// The RT server test comes first, so modFlags 0x11 gives a text field even though reader bit 0x10
// is set; 0x20 alone gives 0x20 & 0x30 = 0x20, a check box.
if ( ( modFlags & MODFLAG_IDNRTSERVER ) != 0 ) {
	titleComp = new JTextField ( );
	}
else if ( ( modFlags & MODFLAG_READER ) != 0 ) {
	titleComp = new JCheckBox ( );
	}
else {
	titleComp = new JLabel ( getElementSchema().toString() );
	}

titleComp.setOpaque ( false );
horSpacer = new JPanel ( );
horSpacer.setOpaque ( false );
routingSeparator = new JSeparator ( SwingConstants.VERTICAL );
routingSeparator.setOpaque ( false );

autoRoutingButton = new JToggleButton ( "Auto" );
autoRoutingButton.setOpaque ( false );
autoRoutingButton.setMargin ( new Insets ( 0, 4, 0, 4 ) );
autoRoutingButton.setBorderPainted ( false );
autoRoutingButton.addActionListener ( new ActionListener ( ) {
	public void actionPerformed ( ActionEvent ae ) {
		}
	} );
patchRoutingButton = new JToggleButton ( "Patch" );
patchRoutingButton.setOpaque ( false );
patchRoutingButton.setMargin ( new Insets ( 0, 4, 0, 4 ) );
patchRoutingButton.setBorderPainted ( false );
patchRoutingButton.addActionListener ( new ActionListener ( ) {
	public void actionPerformed ( ActionEvent ae ) {
		}
	} );
// The group makes the two toggles exclusive, so selecting one clears the other.
ButtonGroup routingButtonGroup = new ButtonGroup ( );
routingButtonGroup.add ( autoRoutingButton );
routingButtonGroup.add ( patchRoutingButton );

c.gridx = 0;
c.gridy = 0;
c.insets = new Insets ( 0, 4, 0, 000 );
controlPanel.add ( titleComp, c );
c.gridx = 2;
c.gridy = 0;
c.insets = new Insets ( 0, 00, 00, 00 );
controlPanel.add ( patchTypeLabel, c );
c.gridx = 3;
c.gridy = 0;
c.insets = new Insets ( 0, 10, 00, 00 );
controlPanel.add ( getParameterLabel(), c );
c.gridx = 4;
c.gridy = 0;
// Only the spacer takes extra width, pushing the routing controls and menu button to the right
// edge; weightx is reset so later cells take none.
c.weightx = 1.0;
c.insets = new Insets ( 0, 00, 00, 00 );
controlPanel.add ( horSpacer, c );
c.weightx = 0.0;
c.gridx = 5;
c.gridy = 0;
c.insets = new Insets ( 0, 15, 00, 00 );
controlPanel.add ( autoRoutingButton, c );
c.gridx = 6;
c.gridy = 0;
c.insets = new Insets ( 0, 6, 00, 00 );
controlPanel.add ( routingSeparator, c );
c.gridx = 7;
c.gridy = 0;
c.insets = new Insets ( 0, 5, 00, 00 );
controlPanel.add ( patchRoutingButton, c );
c.gridx = 8;
c.gridy = 0;
c.insets = new Insets ( 0, 2, 00, 00 );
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
		// Routing controls stay visible only while the jack has no children; once any child panel
		// exists, all four are hidden.
		if ( getChildPanelCount() == 0 ) {
			autoRoutingButton.setVisible ( true );
			routingSeparator.setVisible ( true );
			patchRoutingButton.setVisible ( true );
			patchCombo.setVisible ( true );
			}
		else {
			autoRoutingButton.setVisible ( false );
			routingSeparator.setVisible ( false );
			patchRoutingButton.setVisible ( false );
			patchCombo.setVisible ( false );
			}
		}

	public
	WJackPanel ( SetupProvider sp, SetupSchema.Element elem ) {
		super ( sp, elem );

		// Flags must be read before buildControlPanel, which picks titleComp from them.
		if ( elem != null ) {
			modFlags = elem.getModFlags ( );
			}
		setControlPanel ( buildControlPanel() );

		childIndent = 15;
		}

	public
		void putAttrib ( String a, String v )
			throws ParsecException
		{
		// For an RT server the name lives only in the text field: it is written there and not
		// passed to the superclass, and getAttrib reads it back from the field.
		if ( ( ( modFlags & MODFLAG_IDNRTSERVER ) != 0 ) && a.equals ( "name" ) ) {
			((JTextField) titleComp).setText ( v );
			return;
			}
		// A reader shows the name as check box text and still passes it on to the superclass.
		if ( ( ( modFlags & MODFLAG_READER ) != 0 ) && a.equals ( "name" ) ) {
			((JCheckBox) titleComp).setText ( v );
			}
		super.putAttrib ( a, v );
	}

	public
		String getAttrib ( String a ) {

		if ( ( ( modFlags & MODFLAG_IDNRTSERVER ) != 0 ) && a.equals ( "name" ) ) {
			return ( ((JTextField) titleComp).getText() );
			}
		return ( super.getAttrib ( a ) );
	}

}
