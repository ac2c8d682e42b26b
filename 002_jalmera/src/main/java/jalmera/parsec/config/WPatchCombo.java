package jalmera.parsec.config;

import jalmera.parsec.RefinedCBEditor;
import jalmera.parsec.RefinedCBModel;

import javax.swing.JComboBox;
import javax.swing.JTextField;

/**
 * Editable combo whose text field rejects typing. It only shows the selection through
 * RefinedCBEditor.
 */
public class WPatchCombo extends JComboBox<String>
{
	@SuppressWarnings("serial")
	public WPatchCombo()
	{
		super(new RefinedCBModel());
		
		setOpaque(false);
		/* set some prototype string value */
		setPrototypeDisplayValue("XXXXXXXXXX");
		setEditable(true);
		/*
		 * The editor's text field is display-only.
		 */
		setEditor(new RefinedCBEditor());
		// The cast assumes RefinedCBEditor's component is a JTextField.
		JTextField field = (JTextField) getEditor().getEditorComponent();
		field.setEditable(false);
		
		/* start without a selection */
		setSelectedItem(null);
	}
}
