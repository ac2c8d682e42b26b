/*
 * Adds the patch type label and patch combo box that routing subclasses place in their header
 * rows. Both exist once this constructor returns, before the subclass builds its row.
 */
package jalmera.parsec.setup;

import jalmera.parsec.RefinedCBEditor;
import jalmera.parsec.RefinedCBModel;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * Extends {@code javax.swing.JPanel} with signal routing information.
 * 
 */
@SuppressWarnings ( "serial" )
public class WRoutingPanel extends WSetupPanel
{
	protected
	JLabel
		patchTypeLabel;
	
	protected
	JComboBox <String>
		patchCombo;

	/* == WRoutingPanel == */

	public
	WRoutingPanel ( SetupProvider sp, SetupSchema.Element elem ) {
		super ( sp, elem );
		
		patchTypeLabel = createServiceTypeLabel ( );
		patchTypeLabel.setBorder ( new EmptyBorder ( 1, 10, 0, 0 ) );
		patchTypeLabel.setText ( "type" );
		patchCombo = new JComboBox <String> ( new RefinedCBModel <String> ( new String[] { "void" } ) );
		patchCombo.setOpaque ( false );
		patchCombo.setPrototypeDisplayValue ( "XXXXXXXXXX" );
		// Editability lets the RefinedCBEditor be used, while its text field is locked so only
		// listed items can be chosen; clearing the selection leaves the combo blank at first.
		patchCombo.setEditable ( true );
		patchCombo.setEditor ( new RefinedCBEditor() );
		( (JTextField) patchCombo.getEditor().getEditorComponent() ).setEditable ( false );
		patchCombo.setSelectedItem ( null );
	}

}
