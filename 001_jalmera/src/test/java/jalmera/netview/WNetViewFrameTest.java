/*
 * Drives NetView end to end on loopback: a local IDN server answers the scan, and a local ESA
 * device is given a temp text file as its log. The tests cover the unit list, live device logs,
 * reconnection after the device goes down and comes back, and saving then reopening a log. Setup
 * points the jalmera.netview.scan property at loopback and resets the expert and verbose flags,
 * which are static and would otherwise carry over between tests. Helpers run each UI read on the
 * event thread, poll until a condition holds, find components by type, and read the view's text
 * through WLogArea.dump.
 */
package jalmera.netview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import jalmera.NetView;
import jalmera.devlog.WDeviceLogFrame;
import jalmera.devlog.WLogArea;
import jalmera.io.idn.IDNServiceMap;
import jalmera.io.idn.IDNUnitID;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.esa.ESADeviceStandIn;
import stubs.idn.IDNServerStandIn;

/**
 * NetView's jobs against the IDN server and ESA device stand-ins on this machine, found by the
 * scan that the jalmera.netview.scan setting points here.
 */
class WNetViewFrameTest
{
	private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
	private static final String UNIT = "07-020011223344";
	private static final String NAME = "StandIn Laser";

	@TempDir
	Path dir;
	private File deviceLog;
	private IDNServerStandIn server;
	private ESADeviceStandIn device;
	private WNetViewFrame netView;

	@BeforeEach
	void startStandIns() throws Exception
	{
		// Skips rather than fails when there is no display, since the frames cannot be shown.
		assumeFalse(GraphicsEnvironment.isHeadless(), "NetView needs a display: run under xvfb-run, as .ci/run does");
		deviceLog = dir.resolve("device.txt").toFile();
		// The second line has a non-ASCII character, which the assertions expect to arrive
		// unchanged.
		Files.writeString(deviceLog.toPath(), "Boot\nCafé au lait\n");
		server = new IDNServerStandIn(LOOPBACK, IDNUnitID.parseString(UNIT), NAME, new IDNServiceMap());
		device = new ESADeviceStandIn(LOOPBACK, NAME, deviceLog);
		// The scan then goes to loopback alone instead of to every interface.
		System.setProperty("jalmera.netview.scan", LOOPBACK.getHostAddress());
		NetView.expertMode = false;
		NetView.verboseMode = false;
	}

	@AfterEach
	void stopAll() throws Exception
	{
		// Log windows get a closing event before every window is disposed, all on the event
		// thread, so their close handling runs first.
		onEDT(() ->
		{
			for(Window window : Window.getWindows())
			{
				if(window instanceof WDeviceLogFrame && window.isDisplayable())
				{
					window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
				}
				window.dispose();
			}
			return null;
		});
		// Either may be null if setup ended before creating it.
		if(server != null)
		{
			server.close();
		}
		if(device != null)
		{
			device.close();
		}
	}

	// Helpers

	private static <T> T onEDT(Callable<T> callable) throws Exception
	{
		// invokeAndWait runs the task on the event thread and blocks; get() then returns its value
		// or throws its failure wrapped in an ExecutionException.
		FutureTask<T> task = new FutureTask<T>(callable);
		SwingUtilities.invokeAndWait(task);
		return task.get();
	}

	private static void waitFor(String what, Callable<Boolean> condition) throws Exception
	{
		// Checks the condition on the event thread every 50 ms and fails the test after 15 s.
		long end = System.currentTimeMillis() + 15000;
		while(!onEDT(condition))
		{
			if(System.currentTimeMillis() > end)
			{
				fail("Timed out waiting for " + what);
			}
			Thread.sleep(50);
		}
	}

	private static <T> T find(Component component, Class<T> type)
	{
		// Depth-first search that returns the first match, including the component itself.
		if(type.isInstance(component))
		{
			return type.cast(component);
		}
		if(component instanceof Container)
		{
			for(Component child : ((Container)component).getComponents())
			{
				T found = find(child, type);
				if(found != null)
				{
					return found;
				}
			}
		}
		return null;
	}

	private static <T> T findShowing(Class<T> type)
	{
		for(Window window : Window.getWindows())
		{
			// Only showing windows are searched, so hidden or disposed ones never match.
			T found = window.isShowing() ? find(window, type) : null;
			if(found != null)
			{
				return found;
			}
		}
		return null;
	}

	private static WDeviceLogFrame logFrame(String title)
	{
		for(Window window : Window.getWindows())
		{
			// An exact title match is how the tests tell a live log from a reopened saved one.
			if(window instanceof WDeviceLogFrame && window.isShowing() && ((WDeviceLogFrame)window).getTitle().equals(title))
			{
				return (WDeviceLogFrame)window;
			}
		}
		return null;
	}

	private void openNetView() throws Exception
	{
		// Built on the event thread; the constructor starts the first scan.
		netView = onEDT(() -> new WNetViewFrame());
		onEDT(() ->
		{
			netView.setSize(300, 400);
			netView.setVisible(true);
			return null;
		});
	}

	private JMenuItem menuItem(String text)
	{
		JMenu menu = netView.getJMenuBar().getMenu(0);
		for(int i=0; i<menu.getItemCount(); i++)
		{
			// Separators come back from getItem as null, hence the check.
			if(menu.getItem(i) != null && menu.getItem(i).getText().equals(text))
			{
				return menu.getItem(i);
			}
		}
		throw new AssertionError("No menu item " + text);
	}

	private List<String> units()
	{
		JList<?> list = find(netView, JList.class);
		List<String> units = new ArrayList<String>();
		for(int i=0; i<list.getModel().getSize(); i++)
		{
			units.add(list.getModel().getElementAt(i).toString());
		}
		return units;
	}

	private WDeviceLogFrame openDeviceLog() throws Exception
	{
		waitFor("the unit", () -> units().size() == 1);
		onEDT(() ->
		{
			find(netView, JList.class).setSelectedIndex(0);
			// The single unit is selected first, since the menu action needs a selection.
			menuItem("Device Log...").doClick();
			return null;
		});
		// A live log's expected title is the device name, then the address, then Device Log; the
		// result is null if no such window is showing.
		return onEDT(() -> logFrame(NAME + " - 127.0.0.1 - Device Log"));
	}

	private static List<String> shownLines(WDeviceLogFrame frame) throws Exception
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		find(frame, WLogArea.class).dump(bos);
		// Splits on newline, the separator dump writes; split drops the empty string after the
		// final newline.
		return Arrays.asList(bos.toString(StandardCharsets.UTF_8).split("\n"));
	}

	/**
	 * The shown lines without the viewer's own ([...] and ruler) lines.
	 */
	private static List<String> deviceLines(WDeviceLogFrame frame) throws Exception
	{
		List<String> lines = new ArrayList<String>();
		for(String line : shownLines(frame))
		{
			// Blank lines are treated as the viewer's own too.
			if(!line.startsWith("[") && !line.startsWith("---") && !line.isEmpty())
			{
				lines.add(line);
			}
		}
		return lines;
	}

	private static Color linkColor(WDeviceLogFrame frame)
	{
		// The link state is read as the background of the scroll pane's upper-right corner
		// component.
		return find(frame, JScrollPane.class).getCorner(JScrollPane.UPPER_RIGHT_CORNER).getBackground();
	}

	private static void appendToDeviceLog(File file, String line) throws Exception
	{
		Files.writeString(file.toPath(), line + "\n", StandardOpenOption.APPEND);
	}

	/**
	 * Runs the action that opens a modal file chooser, then picks the file in it.
	 */
	private static void chooseFile(Runnable openChooser, File file) throws Exception
	{
		// invokeLater rather than onEDT: the modal chooser keeps the call that opens it from
		// returning until it closes, so waiting on that call would block the test.
		SwingUtilities.invokeLater(openChooser);
		waitFor("the file chooser", () -> findShowing(JFileChooser.class) != null);
		onEDT(() ->
		{
			JFileChooser chooser = findShowing(JFileChooser.class);
			chooser.setSelectedFile(file);
			// Acts as if the approve button were pressed.
			chooser.approveSelection();
			return null;
		});
	}

	// Jobs

	@Test
	void listsTheStandInUnitAndItsUnitIDInExpertMode() throws Exception
	{
		openNetView();
		waitFor("the unit", () -> units().size() == 1);
		// Outside expert mode an entry is just the name and address.
		assertEquals(List.of(NAME + " (127.0.0.1)"), onEDT(() -> units()));

		// Set before the rescan, so the listed entries then carry the unit ID and version v1.0.
		NetView.expertMode = true;
		onEDT(() ->
		{
			menuItem("Rescan").doClick();
			return null;
		});
		waitFor("the rescan", () -> units().size() == 1);
		assertEquals(List.of(NAME + " (127.0.0.1)  " + UNIT + "  v1.0"), onEDT(() -> units()));
	}

	@Test
	void deviceLogShowsTheDeviceNameAndItsLinesAsTheyComeWithCommandsWhenVerbose() throws Exception
	{
		NetView.verboseMode = true;
		openNetView();
		WDeviceLogFrame log = openDeviceLog();
		assertTrue(log != null, "a Device Log window titled with the device name");

		// The two lines already in the file arrive first, as history.
		waitFor("the history", () -> deviceLines(log).size() == 2);
		assertEquals(List.of("Boot", "Café au lait"), onEDT(() -> deviceLines(log)));
		// A line added to the file must reach the open view without reopening it.
		appendToDeviceLog(deviceLog, "Laser on");
		waitFor("the new line", () -> deviceLines(log).size() == 3);
		assertEquals(List.of("Boot", "Café au lait", "Laser on"), onEDT(() -> deviceLines(log)));
		// Verbose mode also shows the start command the viewer sends.
		assertTrue(onEDT(() -> shownLines(log)).stream().anyMatch(line -> line.startsWith("[CMD] Send cmd=1(start), sessionID=")));
	}

	@Test
	void restartedDeviceResumesWithoutLosingOrRepeatingLines() throws Exception
	{
		openNetView();
		WDeviceLogFrame log = openDeviceLog();
		waitFor("the history", () -> deviceLines(log).size() == 2);
		// Green marks a working link.
		assertEquals(Color.GREEN, onEDT(() -> linkColor(log)));

		// Closing the device silences it; either yellow or red is accepted, since the test does
		// not fix which state the viewer is in when it checks.
		device.close();
		waitFor("the link square to leave green", () -> !linkColor(log).equals(Color.GREEN));
		Color down = onEDT(() -> linkColor(log));
		assertTrue(down.equals(Color.YELLOW) || down.equals(Color.RED), down.toString());

		appendToDeviceLog(deviceLog, "After restart");
		// A new device on the same file, with a line added while it was down, must resume right
		// after the shown lines, with none lost and none repeated.
		device = new ESADeviceStandIn(LOOPBACK, NAME, deviceLog);
		waitFor("the resumed line", () -> deviceLines(log).size() >= 3);
		assertEquals(List.of("Boot", "Café au lait", "After restart"), onEDT(() -> deviceLines(log)));
		assertTrue(onEDT(() -> shownLines(log)).contains("[Viewer] Read: Resume (successful position recovery)"));
		waitFor("the link square to turn green", () -> linkColor(log).equals(Color.GREEN));
		// verboseMode is false here, so no [CMD] line may appear.
		assertFalse(onEDT(() -> shownLines(log)).stream().anyMatch(line -> line.startsWith("[CMD] ")), "no [CMD] lines without -verbose");
	}

	@Test
	void savedLogOpensAgain() throws Exception
	{
		openNetView();
		WDeviceLogFrame log = openDeviceLog();
		waitFor("the history", () -> deviceLines(log).size() == 2);

		JScrollPane scrollPane = find(log, JScrollPane.class);
		onEDT(() ->
		{
			// A right-button press with the popup-trigger flag set opens the scroll pane's popup
			// menu.
			scrollPane.dispatchEvent(new MouseEvent(scrollPane, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
				InputEvent.BUTTON3_DOWN_MASK, 20, 20, 1, true, MouseEvent.BUTTON3));
			return null;
		});
		waitFor("the popup", () -> findShowing(JPopupMenu.class) != null);
		// Save... is expected as the popup's first component.
		JMenuItem save = onEDT(() -> (JMenuItem)findShowing(JPopupMenu.class).getComponent(0));
		assertEquals("Save...", save.getText());
		// The name is chosen without an extension; the test expects .log to be added.
		chooseFile(() -> save.doClick(), new File(dir.toFile(), "saved"));
		File saved = new File(dir.toFile(), "saved.log");
		waitFor("the saved log", () -> saved.isFile());

		chooseFile(() -> menuItem("Open Log...").doClick(), saved);
		waitFor("the opened log", () -> logFrame("saved.log - Device Log") != null);
		WDeviceLogFrame opened = onEDT(() -> logFrame("saved.log - Device Log"));
		// The reopened log must show exactly the saved lines, the viewer's own lines included.
		assertEquals(onEDT(() -> shownLines(log)), onEDT(() -> shownLines(opened)));
		assertEquals(List.of("Boot", "Café au lait"), onEDT(() -> deviceLines(opened)));
	}
}
