package jalmera.parsec.pplx;

import static jalmera.parsec.SwingJobs.button;
import static jalmera.parsec.SwingJobs.click;
import static jalmera.parsec.SwingJobs.disposeWindows;
import static jalmera.parsec.SwingJobs.findAll;
import static jalmera.parsec.SwingJobs.onEDT;
import static jalmera.parsec.SwingJobs.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;

import jalmera.parsec.MediaSource;
import jalmera.parsec.ParsecTools;
import jalmera.parsec.WParsecRootPane;

import java.awt.Window;
import java.io.File;
import java.net.InetAddress;
import java.util.concurrent.Callable;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.imsp.IMSPServerStandIn;

/**
 * A playlist's imsp entry against the IMSP media server stand-in, which serves the examples
 * folder: Add URI..., Save As... and opening the saved playlist.
 */
class IMSPEntryTest
{
	@TempDir
	File dir;

	private IMSPServerStandIn server;

	@AfterEach
	void stop() throws Exception
	{
		server.close();
		disposeWindows();
	}

	/* Waits for the dialog that holds a component of the given type, and hands that on */
	private static <T> T dialogWith(Class<T> type) throws Exception
	{
		Callable<T> found = () ->
		{
			for(Window window : Window.getWindows())
			{
				if(window instanceof JDialog && window.isShowing() && !findAll(window, type).isEmpty())
				{
					return findAll(window, type).get(0);
				}
			}
			return null;
		};
		waitFor("a dialog with a " + type.getSimpleName(), () -> found.call() != null);
		return onEDT(found);
	}

	/* The one entry of the pane's playlist: its row shows the server's duration, its trunk the drain */
	private static void assertEntry(WParsecRootPane pane, String uri) throws Exception
	{
		waitFor("the entry", () -> findAll(pane, WPlaylistTable.class).get(0).getRowCount() == 1);
		onEDT(() ->
		{
			PlaylistModel playlist = (PlaylistModel) findAll(pane, WPlaylistTable.class).get(0).getModel();
			assertEquals(uri, playlist.getValueAt(0, 0));
			assertEquals(ParsecTools.durationToString(2400), playlist.getValueAt(0, 3));
			MediaSource.Trunk trunk = playlist.getEntryIterable().iterator().next().mediaSource.getFeed().trunks.get(0);
			assertEquals(1, trunk.jacks.size());
			assertEquals("Laser 1", trunk.jacks.get(0).jackName);
			assertEquals("1", trunk.jacks.get(0).getSetupArg("serviceID"));
			assertEquals(0x80, trunk.jacks.get(0).serviceType);
			return null;
		});
	}

	@Test
	void addURISaveReopen() throws Exception
	{
		server = new IMSPServerStandIn(InetAddress.getLoopbackAddress(), 0, new File("../examples"));
		String uri = "imsp://127.0.0.1:" + server.getPort() + "/sample.idn";
		WParsecRootPane pane = onEDT(() -> WParsecRootPane.createRootPane("pplx", null));

		// Without a port there is no server to ask, and the entry error says so
		click(button(pane, JMenuItem.class, "Add URI..."));
		JOptionPane noPort = dialogWith(JOptionPane.class);
		onEDT(() -> { noPort.setInputValue("imsp://127.0.0.1/sample.idn"); noPort.setValue(JOptionPane.OK_OPTION); return null; });
		JOptionPane error = dialogWith(JOptionPane.class);
		assertEquals("Invalid media URI, host and port are required\n\nMedia URI: imsp://127.0.0.1/sample.idn", onEDT(error::getMessage));
		onEDT(() -> { error.setValue(JOptionPane.OK_OPTION); return null; });

		click(button(pane, JMenuItem.class, "Add URI..."));
		JOptionPane input = dialogWith(JOptionPane.class);
		onEDT(() -> { input.setInputValue(uri); input.setValue(JOptionPane.OK_OPTION); return null; });
		assertEntry(pane, uri);

		File saved = new File(dir, "show.pplx");
		click(button(pane, JMenuItem.class, "Save As..."));
		JFileChooser chooser = dialogWith(JFileChooser.class);
		onEDT(() -> { chooser.setSelectedFile(saved); chooser.approveSelection(); return null; });
		waitFor("the saved playlist", saved::isFile);

		assertEntry(onEDT(() -> WParsecRootPane.createRootPane(null, saved)), uri);
	}
}
