/*
 * Shows each WParsecRootPane in its own frame and keeps every open frame in one static list.
 * createFrame adds frames to the list, and closeFile removes them. quitSession and buildWindowMenu
 * walk the list. Closing a window goes through closeFile, which may refuse, or may swap in an
 * empty pane instead of closing the last frame.
 */
package jalmera.parsec;

import jalmera.parsec.pdcx.WPDCXRootPane;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRootPane;
import javax.swing.WindowConstants;

@SuppressWarnings("serial")
public class WParsecFrame extends JFrame {
	private WParsecRootPane rootPane;

	private static class SelectWindowAction implements ActionListener {
		private WParsecFrame frame;

		public SelectWindowAction(WParsecFrame frame) {
			this.frame = frame;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			frame.toFront();
		}
	}

	public WParsecFrame(WParsecRootPane rootPane) {
		this.setRoot(rootPane);
		// The default close action is turned off so the closing event goes through closeFile,
		// where confirmClose can cancel it.
		this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				closeFile(WParsecFrame.this, true);
			}
		});
	}

	public void setRoot(WParsecRootPane rootPane) {
		this.rootPane = rootPane;
		this.setTitle(rootPane.getTitle());
		this.setRootPane(rootPane);
	}

	public WParsecRootPane getRoot() {
		return rootPane;
	}

	/* Shared registry */
	private static ArrayList<WParsecFrame> parsecFrames = new ArrayList<WParsecFrame>();

	public static void createFrame(WParsecRootPane rootPane) {
		WParsecFrame frame;

		frame = new WParsecFrame(rootPane);
		parsecFrames.add(frame);

		if (rootPane instanceof WPDCXRootPane) {
			frame.setSize(1400, 800);
		} else {
			frame.setSize(640, 480);
		}
		frame.setLocationByPlatform(true);
		frame.setVisible(true);
	}

	/**
	 * Returns false if confirmClose refuses. Throws if the frame's root pane is not a
	 * WParsecRootPane.
	 */
	public static boolean closeFile(WParsecFrame frame, boolean complete) {
		JRootPane rootPane;

		rootPane = frame.getRootPane();
		if (rootPane != null && rootPane instanceof WParsecRootPane) {
			WParsecRootPane pdRootPane = (WParsecRootPane) rootPane;
			// The count is taken before removal, so a value of 1 means this frame is the last one.
			int targetFrameCount = parsecFrames.size();

			if (!pdRootPane.confirmClose()) {
				return false;
			}

			// The last frame is only disposed when complete is true, and then the process exits.
			// Otherwise it stays open with an empty pane, and closing an already empty last frame
			// exits.
			if (targetFrameCount > 1 || complete) {
				frame.setVisible(false);
				pdRootPane.dispose();
				frame.dispose();
				parsecFrames.remove(frame);

				if (complete && targetFrameCount == 1) {
					System.exit(0);
				}
			} else {
				if (!(pdRootPane instanceof WEmptyRootPane)) {
					frame.setRoot(new WEmptyRootPane());
					pdRootPane.dispose();
					frame.validate();
				} else {
					System.exit(0);
				}
			}
			return true;
		}

		throw new RuntimeException("Invalid root pane");
	}

	public static void quitSession() {
		// Each pass closes index 0, which closeFile removes from the list. The loop stops at the
		// first close that is refused.
		while (parsecFrames.size() > 0) {
			if (!closeFile(parsecFrames.get(0), true)) {
				break;
			}
		}
	}

	/**
	 * Rebuilds the menu from scratch. Frames without a title are skipped, and the item for the
	 * calling frame is disabled.
	 */
	public static void buildWindowMenu(WParsecFrame frame, JMenu menu) {
		String name;
		WParsecRootPane pdRootPane;

		menu.removeAll();

		for (WParsecFrame pdFrame : parsecFrames) {
			pdRootPane = pdFrame.getRoot();
			if ((name = pdRootPane != null ? pdRootPane.getTitle() : null) != null) {
				JMenuItem item;

				item = menu.add(name);
				item.addActionListener(new SelectWindowAction(pdFrame));

				if (pdFrame == frame) {
					item.setEnabled(false);
				}
			}
		}
	}
}
