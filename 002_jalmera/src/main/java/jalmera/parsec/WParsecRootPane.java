package jalmera.parsec;

import jalmera.parsec.idn.WIDNRootPane;
import jalmera.parsec.pdcx.WPDCXRootPane;
import jalmera.parsec.plj.WPLJRootPane;
import jalmera.parsec.pplx.WPPLXRootPane;
import jalmera.parsec.xml.WXMLRootPane;

import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * Base of the document panes a WParsecFrame shows: the title, the shared File and Window menu
 * items, the sink setup and the close protocol.
 */
@SuppressWarnings("serial")
public class WParsecRootPane extends JRootPane {
	private String title;
	private RenderSetup renderSetup = new RenderSetup();

	public WParsecRootPane() {
		super();
	}

	/**
	 * With a null type the file's extension picks the pane. Failures are shown and give null.
	 */
	public static WParsecRootPane createRootPane(String type, File file) {
		try {
			if (type == null) {
				String name = file.getName().toLowerCase(Locale.ENGLISH);
				type = name.endsWith(".pplx") ? "pplx" : name.endsWith(".pdcx") ? "pdcx"
						: name.endsWith(".xml") ? "xml" : name.endsWith(".idn") ? "idn" : "";
			}
			switch (type) {
			case "pplx":
				return new WPPLXRootPane(file);
			case "pdcx":
				return new WPDCXRootPane(file);
			case "plj":
				return new WPLJRootPane(file);
			case "xml":
				return new WXMLRootPane(file);
			case "idn":
				return new WIDNRootPane(file);
			}
			throw new GenericParsecException("Unknown document type: " + (file != null ? file.getName() : type));
		} catch (Throwable e) {
			ParsecTools.showExceptionDialog(null, "File Open Error", e);
			return null;
		}
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Also retitles the frame that already holds this pane.
	 */
	public void setTitle(String title) {
		this.title = title;
		Window window = SwingUtilities.getWindowAncestor(this);
		if (window instanceof Frame) {
			((Frame) window).setTitle(title);
		}
	}

	/**
	 * A pane opened from the empty pane takes its place in the same frame; any other opens a new
	 * frame.
	 */
	private void showRootPane(WParsecRootPane pane) {
		if (pane == null) {
			return;
		}
		Window window = SwingUtilities.getWindowAncestor(this);
		if (this instanceof WEmptyRootPane && window instanceof WParsecFrame) {
			WParsecFrame frame = (WParsecFrame) window;
			frame.setRoot(pane);
			dispose();
			frame.validate();
		} else {
			WParsecFrame.createFrame(pane);
		}
	}

	private JMenuItem buildFileNewItem(String text, final String type) {
		JMenuItem item = new JMenuItem(text);
		item.addActionListener(new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				showRootPane(createRootPane(type, null));
			}
		});
		return item;
	}

	protected JMenu buildFileMenu() {
		return new JMenu("File");
	}

	protected JMenu buildFileNewMenu() {
		JMenu menu = new JMenu("New");
		menu.add(buildFileNewItem("Playlist", "pplx"));
		menu.add(buildFileNewItem("Driver Configuration", "pdcx"));
		menu.add(buildFileNewItem("Laser Jockey", "plj"));
		return menu;
	}

	protected JMenuItem buildFileOpenItem() {
		JMenuItem item = new JMenuItem("Open...");
		item.addActionListener(new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				WFileChooser chooser = new WFileChooser(".");
				chooser.addChoosableFileFilter(new RefinedFileFilter("Parsec Playlist XML", ".pplx"));
				chooser.addChoosableFileFilter(new RefinedFileFilter("Parsec Driver Configuration XML", ".pdcx"));
				chooser.addChoosableFileFilter(new RefinedFileFilter("DXC Setup XML", ".xml"));
				chooser.addChoosableFileFilter(new RefinedFileFilter("IDN-File Format", ".idn"));
				chooser.setFileFilter(chooser.getAcceptAllFileFilter());
				if (chooser.showOpenDialog(WParsecRootPane.this) == JFileChooser.APPROVE_OPTION) {
					showRootPane(createRootPane(null, chooser.getSelectedFile()));
				}
			}
		});
		return item;
	}

	protected JMenuItem buildFileCloseItem() {
		JMenuItem item = new JMenuItem("Close");
		item.addActionListener(new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				WParsecFrame.closeFile((WParsecFrame) SwingUtilities.getWindowAncestor(WParsecRootPane.this), false);
			}
		});
		return item;
	}

	protected JMenuItem buildQuitItem() {
		JMenuItem item = new JMenuItem("Quit");
		item.addActionListener(new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				WParsecFrame.quitSession();
			}
		});
		return item;
	}

	/**
	 * The frame list changes after the menu is built, so its items are rebuilt each time it opens.
	 */
	protected JMenu buildWindowMenu() {
		final JMenu menu = new JMenu("Window");
		menu.addMenuListener(new MenuListener() {
			@Override
			public void menuSelected(MenuEvent e) {
				WParsecFrame.buildWindowMenu((WParsecFrame) SwingUtilities.getWindowAncestor(WParsecRootPane.this), menu);
			}

			@Override
			public void menuDeselected(MenuEvent e) {
			}

			@Override
			public void menuCanceled(MenuEvent e) {
			}
		});
		return menu;
	}

	protected JMenuItem buildSinkSetupItem() {
		JMenuItem item = new JMenuItem("Sink Setup...");
		item.addActionListener(new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				WSinkSetupDialog dialog = new WSinkSetupDialog(SwingUtilities.getWindowAncestor(WParsecRootPane.this), renderSetup);
				dialog.pack();
				dialog.setLocationRelativeTo(WParsecRootPane.this);
				dialog.setVisible(true);
			}
		});
		return item;
	}

	/**
	 * No service parameters exist to edit yet, so the item is shown disabled.
	 */
	protected JMenuItem buildServiceParamItem() {
		JMenuItem item = new JMenuItem("Service Parameters...");
		item.setEnabled(false);
		return item;
	}

	/**
	 * The sink setup that sinks: or Sink Setup... loaded; panes that drive DXC themselves build it
	 * before their own document.
	 */
	protected RenderSetup getRenderSetup() {
		return renderSetup;
	}

	/**
	 * Returns false after showing the error when the file can't be read into the sink setup.
	 */
	public boolean loadSinkSetup(File file) {
		try {
			renderSetup.setSinkSetup(Files.readString(file.toPath()));
			return true;
		} catch (Throwable e) {
			ParsecTools.showExceptionDialog(this, "Sink Configuration Error", e);
			return false;
		}
	}

	/**
	 * Returns true to go ahead with the close.
	 */
	protected boolean showConfirmCloseMsg() {
		return JOptionPane.showConfirmDialog(this, "There is unsaved work. Close anyway and discard it?",
				getTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION;
	}

	public boolean confirmClose() {
		return true;
	}

	public void setUnsavedWork() {
	}

	public void dispose() {
	}
}
