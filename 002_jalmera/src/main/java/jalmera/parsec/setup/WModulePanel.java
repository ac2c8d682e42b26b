/*
 * Builds the header row for a module element: title, stretching spacer, parameter label and menu
 * button. With the IDN writer flag the title starts empty and is filled from the "name" attribute
 * as "Stream: " plus the value; otherwise it shows the element schema's text.
 */
package jalmera.parsec.setup;

import jalmera.parsec.ParsecException;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Module container panel.
 *  
 */
@SuppressWarnings ( "serial" )
public class WModulePanel extends WSetupPanel
{
	private
	int
		modFlags;

	private
	JComponent
		titleComp;

	public static final
	int
		MODFLAG_IDNWRITER	= 0x00000010;

	private
	JPanel buildControlPanel ( ) {
JPanel controlPanel;
JPanel horSpacer;
GridBagConstraints c;

controlPanel = new JPanel ( new GridBagLayout() );
controlPanel.setOpaque ( false );

c = new GridBagConstraints ( );
c.fill = GridBagConstraints.BOTH;

// modFlags is set by the constructor before this runs; a null element leaves it 0, which takes the
// schema text branch.
if ( ( modFlags & MODFLAG_IDNWRITER ) != 0 ) {
	titleComp = new JLabel ( );
	}
else {
	titleComp = new JLabel ( getElementSchema().toString() );
	}
titleComp.setOpaque ( false );
horSpacer = new JPanel ( );
horSpacer.setOpaque ( false );

c.gridx = 1;
c.gridy = 0;
c.insets = new Insets ( 0, 00, 00, 00 );
controlPanel.add ( titleComp, c );
c.gridx = 3;
c.gridy = 0;
c.weightx = 1.0;
c.insets = new Insets ( 0, 00, 00, 00 );
controlPanel.add ( horSpacer, c );
c.weightx = 0.0;
c.gridx = 5;
c.gridy = 0;
c.insets = new Insets ( 0, 00, 00, 00 );
controlPanel.add ( getParameterLabel(), c );
c.gridx = 10;
c.gridy = 0;
c.insets = new Insets ( 0, 5, 00, 00 );
controlPanel.add ( getMenuButton(), c );

return ( controlPanel );
		}

	public
	WModulePanel ( SetupProvider sp, SetupSchema.Element elem ) {
		super ( sp, elem );

		if ( elem != null ) {
			modFlags = elem.getModFlags ( );
			}
		setControlPanel ( buildControlPanel() );
		childIndent = 0;
		}

	public
		void putAttrib ( String a, String v )
			throws ParsecException
		{
		// Example: name "out1" makes the title read "Stream: out1"; the value is passed on to the
		// superclass in every case.
		if ( ( ( modFlags & MODFLAG_IDNWRITER ) != 0 ) && a.equals ( "name" ) ) {
			((JLabel) titleComp).setText ( "Stream: " + v );
			}
		super.putAttrib ( a, v );
	}

}
