/*
 * Action listener that ignores every event but keeps the menu button it was made for.
 */
package jalmera.parsec.config;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class NoopActionListener implements ActionListener
{
	final WMenuButton button;
	
	NoopActionListener(WMenuButton button)
	{
		this.button = button;
	}
	
	@Override
	public void actionPerformed(ActionEvent avt)
	{}
}
