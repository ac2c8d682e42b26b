/*
 * Creates a child configuration panel from a stored element schema when an action fires and adds
 * it to a parent panel. Any failure is shown in an exception dialog instead. init must run before
 * the first action, and it returns the listener so it can go straight into addActionListener.
 */
package jalmera.parsec.config;

import jalmera.parsec.ParsecTools;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

class ChildPanelListener implements ActionListener
{
	private WConfigPanel parentPanel;
	private ConfigSchema.Element elementSchema;

	final WMenuButton button;
	
	ChildPanelListener(WMenuButton button)
	{
		this.button = button;
	}
	
	public ActionListener init(
		WConfigPanel parentPanel,
		ConfigSchema.Element elementSchema
	)
	{
		this.parentPanel = parentPanel;
		this.elementSchema = elementSchema;
		return this;
	}
	
	@Override
	public void actionPerformed(ActionEvent avt)
	{
		try {
			WConfigPanel newPanel = WConfigPanel.createPanel(
				parentPanel.getSetupProvider(), elementSchema
			);
			parentPanel.addChildPanel(newPanel);
		}
		catch (Throwable e) {
			ParsecTools.showExceptionDialog(
				(Frame) SwingUtilities.getAncestorOfClass(Frame.class, parentPanel),
				"Panel creation error",
				e
			);
		}
	}
}
