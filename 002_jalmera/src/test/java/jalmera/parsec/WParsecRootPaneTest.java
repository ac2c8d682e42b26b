/*
 * Drives the Parsec windows through their real entry points (createRootPane, Parsec.main and menu
 * clicks made through click) and then inspects frames, playlist rows and dialog titles. Menu
 * clicks run on the event thread with invokeAndWait, so a modal prompt opened by a click would
 * block the test thread. An Answerer thread, started before the action, answers such prompts and
 * keeps their titles for the assertions. Files come from the per-test temporary directory through
 * wav, idn and empty. Frames outlive a test in the shared JVM, so tests either compare against the
 * frames seen before or first reduce the open frames to one.
 */
package jalmera.parsec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import jalmera.Parsec;
import jalmera.io.idn.IDNFile;
import jalmera.parsec.config.ConfigSchema;
import jalmera.parsec.config.WConfigPanel;
import jalmera.parsec.config.WSystemPanel;
import jalmera.parsec.idn.WIDNRootPane;
import jalmera.parsec.pdcx.WPDCXRootPane;
import jalmera.parsec.plj.WPLJRootPane;
import jalmera.parsec.pplx.WPPLXRootPane;
import jalmera.parsec.xml.WXMLRootPane;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the Parsec shell as a user would, with windows (under Xvfb in CI). Option pane dialogs
 * are answered by an Answerer, which records their titles.
 */
@Timeout(60)
class WParsecRootPaneTest {

	/**
	 * JUnit supplies a fresh temporary directory for each test, and every file the helpers make
	 * goes there.
	 */
	@TempDir
	File dir;

	@BeforeEach
	void needsADisplay() {
		// On a headless JVM the tests are skipped rather than failed, since windows and dialogs
		// cannot be created there.
		assumeFalse(GraphicsEnvironment.isHeadless());
	}

	/** Answers each option pane dialog that opens with one value and records its title. */
	static class Answerer extends Thread implements AutoCloseable {
		/**
		 * Synchronized because the polling thread appends while the test thread reads the list in
		 * assertions.
		 */
		final List<String> titles = Collections.synchronizedList(new ArrayList<String>());
		private final int answer;
		/**
		 * Volatile so that the polling loop sees close called from the test thread.
		 */
		private volatile boolean done;

		/**
		 * Polling starts at once, so an Answerer must be opened before the action that may show a
		 * dialog. As a daemon thread it cannot keep the JVM alive if close is never reached.
		 */
		Answerer(int answer) {
			this.answer = answer;
			setDaemon(true);
			start();
		}

		@Override
		public void run() {
			// Windows already answered. A dialog stays showing until the event thread handles
			// setValue, and without this set each 20 ms pass would answer it and record its title
			// again.
			Set<Window> answered = new HashSet<Window>();
			while (!done) {
				for (Window window : Window.getWindows()) {
					JOptionPane pane = window instanceof JDialog && window.isShowing()
							? find((JDialog) window, JOptionPane.class) : null;
					if (pane != null && answered.add(window)) {
						titles.add(((JDialog) window).getTitle());
						// Setting the value on the event thread closes a dialog built by a
						// JOptionPane show method, and the blocked show call returns that value,
						// e.g. YES_OPTION.
						SwingUtilities.invokeLater(() -> pane.setValue(answer));
					}
				}
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					return;
				}
			}
		}

		@Override
		public void close() {
			// Only stops the loop at its next check and does not wait for it, so a dialog that
			// opens after close is left unanswered.
			done = true;
		}
	}

	/**
	 * Depth-first search in component order that returns the first component of the type, or null
	 * when there is none. Passing a window reaches its content pane through the root pane.
	 */
	static <T> T find(Container container, Class<T> type) {
		for (Component c : container.getComponents()) {
			if (type.isInstance(c)) {
				return type.cast(c);
			}
			T found = c instanceof Container ? find((Container) c, type) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Clicks a menu item, found by its path of texts in the pane's menu bar, on the event thread. */
	static void click(WParsecRootPane pane, String... path) throws Exception {
		MenuElement element = pane.getJMenuBar();
		for (String text : path) {
			MenuElement next = null;
			for (MenuElement sub : element.getSubElements()) {
				// A JMenu is itself a JMenuItem, so at the bar each menu is tested directly. Below
				// a menu the sub element is its popup, and the popup's items are tested instead. A
				// later item with the same text replaces an earlier match.
				for (MenuElement item : sub instanceof JMenuItem ? new MenuElement[] { sub } : sub.getSubElements()) {
					if (item instanceof JMenuItem && text.equals(((JMenuItem) item).getText())) {
						next = item;
					}
				}
			}
			// A text that matches nothing leaves null here, and the next step or the final click
			// then fails with an exception rather than clicking another item.
			element = next;
		}
		JMenuItem item = (JMenuItem) element;
		// doClick runs the item's listeners synchronously on the event thread. invokeAndWait
		// returns only after they finish, including any modal dialog they show, which is why such
		// clicks run inside an Answerer.
		SwingUtilities.invokeAndWait(() -> item.doClick());
	}

	static List<WParsecFrame> openFrames() {
		List<WParsecFrame> frames = new ArrayList<WParsecFrame>();
		for (Frame frame : Frame.getFrames()) {
			// Frame.getFrames also lists disposed frames, so only displayable ones count as open.
			if (frame instanceof WParsecFrame && frame.isDisplayable()) {
				frames.add((WParsecFrame) frame);
			}
		}
		return frames;
	}

	/** The File column of the playlist table */
	static List<String> playlist(WParsecRootPane pane) {
		JTable table = find(pane.getContentPane(), JTable.class);
		List<String> names = new ArrayList<String>();
		for (int row = 0; row < table.getRowCount(); row++) {
			// Joins the values of column 0 and column 3 of each row with a space, e.g. "a.wav
			// 0:01" for the one-second wav below.
			names.add(table.getValueAt(row, 0) + " " + table.getValueAt(row, 3));
		}
		return names;
	}

	/** One second of 48 kHz 16-bit stereo silence after an odd-sized LIST chunk and its pad byte */
	File wav(String name) throws Exception {
		// The sizes are: 12 for the RIFF header; 12 for the LIST chunk (8-byte header, 3 data
		// bytes, 1 pad byte); 24 for fmt (8-byte header plus 16 bytes); 8 for the data header; and
		// 192000 = 48000 frames of 4 bytes. A fresh buffer is all zero, which is silence.
		ByteBuffer b = ByteBuffer.allocate(12 + 12 + 24 + 8 + 192000).order(ByteOrder.LITTLE_ENDIAN);
		// The RIFF size leaves out the 8 bytes of its own id and size fields.
		b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(b.capacity() - 8).put("WAVE".getBytes(StandardCharsets.US_ASCII));
		// The odd size 3 makes a reader skip one pad byte after the 3 data bytes. putInt(0) writes
		// all four bytes, so the fmt chunk starts at an even offset.
		b.put("LIST".getBytes(StandardCharsets.US_ASCII)).putInt(3).putInt(0);
		// PCM (format 1), 2 channels, 48000 Hz, byte rate 192000 = 48000 × 4, block align 4 = 2
		// channels × 2 bytes, 16 bits per sample.
		b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 2)
				.putInt(48000).putInt(192000).putShort((short) 4).putShort((short) 16);
		// 192000 data bytes at 192000 bytes per second give the one-second length that the
		// playlist shows as 0:01.
		b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(192000);
		File file = new File(dir, name);
		Files.write(file.toPath(), b.array());
		return file;
	}

	/** An IDN file holding only its header, as IDNFile writes it into an empty file */
	File idn(String name) throws Exception {
		File file = new File(dir, name);
		IDNFile idnFile = new IDNFile(file.getPath());
		idnFile.open("rw");
		idnFile.close();
		return file;
	}

	/** Adds a driver to a system panel, as the panel's "new" popup item does */
	static void addSysOutlet(WSystemPanel system) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			try {
				system.addChildPanel(WConfigPanel.createPanel(system.getSetupProvider(), ConfigSchema.sysOutletDriver));
			} catch (ParsecException e) {
				// A Runnable cannot throw checked exceptions, so ParsecException is rewrapped.
				// invokeAndWait then hands it to the test inside an InvocationTargetException.
				throw new IllegalStateException(e);
			}
		});
	}

	File empty(String name) throws Exception {
		File file = new File(dir, name);
		// Each test has its own directory, so the file made here is new and zero bytes long.
		file.createNewFile();
		return file;
	}

	@Test
	void createRootPanePicksThePaneByTypeOrExtension() throws Exception {
		try (Answerer answerer = new Answerer(JOptionPane.OK_OPTION)) {
			// With a type string the file argument is null, and the type alone picks the pane.
			assertInstanceOf(WPPLXRootPane.class, WParsecRootPane.createRootPane("pplx", null));
			assertInstanceOf(WPDCXRootPane.class, WParsecRootPane.createRootPane("pdcx", null));
			assertInstanceOf(WPLJRootPane.class, WParsecRootPane.createRootPane("plj", null));
			// With a null type the extension decides, and an empty .pplx or .pdcx file is
			// accepted.
			assertInstanceOf(WPPLXRootPane.class, WParsecRootPane.createRootPane(null, empty("a.pplx")));
			assertInstanceOf(WPDCXRootPane.class, WParsecRootPane.createRootPane(null, empty("a.pdcx")));
			// new.xml is never created, so an XML pane also comes from a name with no file behind
			// it.
			assertInstanceOf(WXMLRootPane.class, WParsecRootPane.createRootPane(null, new File(dir, "new.xml")));
			assertInstanceOf(WIDNRootPane.class, WParsecRootPane.createRootPane(null, idn("a.idn")));
			// None of the accepted cases opened a dialog.
			assertEquals(List.of(), answerer.titles);

			assertNull(WParsecRootPane.createRootPane(null, empty("a.txt")));
			// The IDN view only reads: an empty file is refused, not given a header.
			File emptyIDN = empty("empty.idn");
			assertNull(WParsecRootPane.createRootPane(null, emptyIDN));
			assertEquals(0, emptyIDN.length());
			// Each refusal (the .txt and the empty .idn) showed exactly one dialog with this
			// title.
			assertEquals(List.of("File Open Error", "File Open Error"), answerer.titles);
		}
	}

	@Test
	void listOpensOneFrameWithAPlaylistOfTheFiles() throws Exception {
		// Frames left open by earlier tests in the same JVM are remembered, so that only the
		// frames this main call opens are counted.
		List<WParsecFrame> before = openFrames();
		try (Answerer answerer = new Answerer(JOptionPane.OK_OPTION)) {
			// Both paths go to one -list invocation. The assertions below expect this to yield one
			// playlist frame with two rows in argument order.
			Parsec.main(new String[] { "-list", wav("a.wav").getPath(), idn("b.idn").getPath() });
			// An empty argument gives the usage text and opens nothing.
			Parsec.main(new String[] { "-edit", "" });
			// Neither main call showed a dialog.
			assertEquals(List.of(), answerer.titles);
		}
		List<WParsecFrame> frames = openFrames();
		frames.removeAll(before);
		assertEquals(1, frames.size());
		WParsecRootPane pane = frames.get(0).getRoot();
		assertInstanceOf(WPPLXRootPane.class, pane);
		assertEquals("a.wav 0:01", playlist(pane).get(0));
		// Only the name of the IDN row is checked, and its column 3 value is not asserted.
		assertEquals("b.idn", playlist(pane).get(1).split(" ")[0]);
		assertEquals(2, playlist(pane).size());
	}

	@Test
	void savedPlaylistWithSpaceAndQuoteInNamesReopens() throws Exception {
		File list = empty("list.pplx");
		try (Answerer answerer = new Answerer(JOptionPane.OK_OPTION)) {
			WPPLXRootPane pane = (WPPLXRootPane) WParsecRootPane.createRootPane(null, list);
			// The names hold an apostrophe, spaces, '#' and '&', which the saved playlist must
			// carry for the reopened rows to match.
			pane.addFile(wav("Bob's show.wav"));
			pane.addFile(idn("a b#1 & more.idn"));
			click(pane, "File", "Save");
			WParsecRootPane reopened = WParsecRootPane.createRootPane(null, list);
			assertEquals(List.of(), answerer.titles);
			assertEquals(2, playlist(reopened).size());
			// Whole rows are compared, so names and column 3 values must both survive the save.
			assertEquals(playlist(pane), playlist(reopened));
		}
	}

	@Test
	void closeAsksOverUnsavedWorkAndTheLastCloseLeavesTheEmptyPane() throws Exception {
		List<WParsecFrame> frames = openFrames();
		// Tests may run in any order. If no Parsec frame is open, one is made with an empty pane
		// to work on.
		if (frames.isEmpty()) {
			WParsecFrame.createFrame(new WEmptyRootPane());
			frames = openFrames();
		}
		WParsecFrame frame = frames.get(0);
		try (Answerer yes = new Answerer(JOptionPane.YES_OPTION)) {
			// Every frame but the first is closed, with YES answering any prompt about unsaved
			// work, so the first frame ends up the only one open.
			for (WParsecFrame other : frames.subList(1, frames.size())) {
				SwingUtilities.invokeAndWait(() -> WParsecFrame.closeFile(other, true));
			}
			// The first frame may still hold a pane from an earlier test. Closing it puts back the
			// empty pane that the steps below start from.
			if (!(frame.getRoot() instanceof WEmptyRootPane)) {
				SwingUtilities.invokeAndWait(() -> WParsecFrame.closeFile(frame, false));
			}
		}
		// New from the empty pane takes its place in the same frame.
		click(frame.getRoot(), "File", "New", "Playlist");
		// The cast holds only if New replaced the empty pane in this same frame.
		WPPLXRootPane pane = (WPPLXRootPane) frame.getRoot();
		try (Answerer answerer = new Answerer(JOptionPane.OK_OPTION)) {
			pane.addFile(wav("a.wav"));
		}
		// The trailing " *" marks the unsaved addition, so the close below must ask before
		// discarding it.
		assertEquals("Parsec Playlist  -  Untitled *", frame.getTitle());

		try (Answerer no = new Answerer(JOptionPane.NO_OPTION)) {
			click(pane, "File", "Close");
			// Exactly one prompt appeared, and answering NO keeps the pane in the frame, as the
			// next assertion checks.
			assertEquals(1, no.titles.size());
		}
		assertSame(pane, frame.getRoot());
		try (Answerer yes = new Answerer(JOptionPane.YES_OPTION)) {
			click(pane, "File", "Close");
			assertEquals(1, yes.titles.size());
		}
		// After YES the playlist is gone, and the frame shows the empty pane again while staying
		// open as the only Parsec frame.
		assertInstanceOf(WEmptyRootPane.class, frame.getRoot());
		assertEquals(List.of(frame), openFrames());
	}

	@Test
	void driverConfigurationMadeInThePaneIsSavedAndReopened() throws Exception {
		File file = empty("setup.pdcx");
		try (Answerer answerer = new Answerer(JOptionPane.OK_OPTION)) {
			WParsecRootPane pane = WParsecRootPane.createRootPane(null, file);
			// The first system panel found under the content pane's second component is the one
			// edited here. After reopening, it is looked up the same way.
			WSystemPanel render = (WSystemPanel) find((Container) pane.getContentPane().getComponent(1), WSystemPanel.class);
			addSysOutlet(render);
			// Saving writes the added driver into setup.pdcx, and reopening the same file builds a
			// new pane from it.
			click(pane, "File", "Save");
			WParsecRootPane reopened = WParsecRootPane.createRootPane(null, file);
			assertEquals(List.of(), answerer.titles);
			WSystemPanel reread = (WSystemPanel) find((Container) reopened.getContentPane().getComponent(1), WSystemPanel.class);
			// Exactly the one added driver came back, with the very schema object it was created
			// from.
			assertEquals(1, reread.getStemPanelCount());
			assertSame(ConfigSchema.sysOutletDriver, reread.getStemPanel(0).getElementSchema());
		}
	}

	@Test
	void renderSystemEditsAreAskedAboutBeforeTheyAreLost() throws Exception {
		WParsecRootPane pane = WParsecRootPane.createRootPane("pplx", null);
		// The click returns while the Render System dialog stays showing, so that dialog does not
		// block. It is then found among the showing windows by its title.
		click(pane, "File", "Render System...");
		JDialog dialog = null;
		for (Window window : Window.getWindows()) {
			if (window.isShowing() && window instanceof JDialog && "Render System".equals(((JDialog) window).getTitle())) {
				dialog = (JDialog) window;
			}
		}
		try (Answerer no = new Answerer(JOptionPane.NO_OPTION)) {
			// With nothing edited, confirmClose returns true without asking, as the single
			// recorded title later confirms.
			assertTrue(pane.confirmClose());
			addSysOutlet(find(dialog.getContentPane(), WSystemPanel.class));
			// After an edit it asks once, in a dialog titled like the Render System dialog, and
			// the NO answer makes it refuse the close.
			assertFalse(pane.confirmClose());
			assertEquals(List.of("Render System"), no.titles);
		}
		// Disposed here so that later tests in the same JVM do not find this dialog among the
		// windows.
		dialog.dispose();
	}
}
