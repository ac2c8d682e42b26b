/*
 * File chooser whose dialogs let the platform pick their screen position instead of centring on
 * the parent.
 */
package jalmera.parsec;

import java.awt.Component;
import java.awt.HeadlessException;

import javax.swing.JDialog;
import javax.swing.JFileChooser;

public class WFileChooser extends JFileChooser
{
	protected JDialog createDialog( Component parent ) throws HeadlessException {
		JDialog rslt = super.createDialog( parent );
		rslt.setLocationByPlatform( true );
		return rslt;
	}

	public WFileChooser( String currentDirectoryPath ) {
		super( currentDirectoryPath );
	}
}
