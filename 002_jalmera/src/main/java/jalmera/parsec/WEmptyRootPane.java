/*
 * Root pane titled for the editor suite, holding only a File menu with new, open and quit, plus a
 * Window menu, all built by inherited helpers.
 */
package jalmera.parsec;

import javax.swing.JMenu;
import javax.swing.JMenuBar;

@SuppressWarnings("serial")
public class WEmptyRootPane extends WParsecRootPane
{
	public WEmptyRootPane()
	{
		super();
		
		setTitle("Parsec Editor Suite");
		
		JMenuBar mb = new JMenuBar();
		
		JMenu fileMenu = buildFileMenu();
		fileMenu.add(buildFileNewMenu());
		fileMenu.add(buildFileOpenItem());
		fileMenu.addSeparator();
		fileMenu.add(buildQuitItem());
		mb.add(fileMenu);
		
		mb.add(buildWindowMenu());
		
		setJMenuBar(mb);
	}
}
