/*
 * Runs each playback job end to end through the Swing panes: a test makes a root pane from a pane
 * type or a file, shows it in a frame, clicks its own toggle buttons or menu items, then polls the
 * Developer Log window or captured System.out until the expected transport lines appear. The
 * native layer writes each step it is given to that log or to the console. Helpers keep all Swing
 * access on the event dispatch thread, and closeWindows disposes every window and restores
 * System.out after each test. Most tests assert that the sink driver is set up before the source.
 */
package jalmera.parsec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import jalmera.parsec.config.UFilterButton;
import jalmera.parsec.pplx.WControlPanel;
import jalmera.parsec.pplx.WPPLXRootPane;
import jalmera.parsec.remote.WAlertIndicator;
import jalmera.parsec.remote.WTransformDialog;

import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.DefaultButtonModel;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JScrollBar;
import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The playback jobs, run through each pane's own controls on the native stand-in (stubs/native),
 * which logs what it is given. Needs a display (Xvfb in CI).
 */
class PlaybackTest {

  /**
   * One IDNClient driver with one module and one service named laser1; the transform test patches
   * to laser1, and the driver test embeds this text without its root tags.
   */
  static final String SINKS = "<dxcSetup>\n"
      + "  <sinkDriver driverID='IDNClient'>\n"
      + "    <module style='IDN-RT' name='projector' setup=' remoteAddress:\"127.0.0.1\"; '>\n"
      + "      <service name='laser1' style='lapro' setup=' serviceID:\"1\"; ' />\n"
      + "    </module>\n"
      + "  </sinkDriver>\n"
      + "</dxcSetup>\n";

  @BeforeAll
  static void needsDisplay() {
    // The tests are skipped rather than failed in a headless JVM.
    assumeFalse(GraphicsEnvironment.isHeadless());
  }

  @TempDir Path dir;
  /**
   * JUnit makes a new instance per test, so each test gets a fresh console buffer and saves the
   * stdout current at that time.
   */
  PrintStream stdout = System.out;
  ByteArrayOutputStream console = new ByteArrayOutputStream();

  @AfterEach
  void closeWindows() throws Exception {
    System.setOut(stdout);
    // Root panes of displayable frames are disposed first, then every window, including dialogs
    // and the log frame, so none is found by the next test's Window.getWindows() search.
    edt(() -> {
      for (Window w : Window.getWindows()) {
        if (w instanceof WParsecFrame && w.isDisplayable()) ((WParsecFrame) w).getRoot().dispose();
        w.dispose();
      }
    });
  }

  // ---------------------------------------------------------------- jobs

  @Test
  void playlistPlaysIntoTheNextEntryAfterBuildingTheRenderSystem() throws Exception {
    // 1.5 s and 1.0 s give slider maxima of 1500 and 1000; the second name has an apostrophe and a
    // space in it.
    File a = wav("a.wav", 1.5), b = wav("Bob's b.wav", 1.0);
    WPPLXRootPane pane = onEdt(() -> (WPPLXRootPane) WParsecRootPane.createRootPane("pplx", null));
    // The sink setup has to load before the pane is shown.
    edt(() -> { pane.addFile(a); pane.addFile(b); assertTrue(pane.loadSinkSetup(write("sinks.xml", SINKS))); show(pane); });
    WControlPanel control = find(pane, WControlPanel.class).get(0);
    // Indexes 0 to 3 follow component order: stop, pause, play, preload.
    List<JToggleButton> stopPausePlayPreload = find(control, JToggleButton.class);
    JSlider slider = find(control, JSlider.class).get(0);

    click(stopPausePlayPreload.get(2));
    // labelText joins every plain label, so the prefix covers both the elapsed and the remaining
    // time.
    waitFor("a.wav's time labels move", () -> slider.getMaximum() == 1500 && labelText(control).startsWith("0:01 / -0:00"));
    waitFor("b.wav follows a.wav", () -> slider.getMaximum() == 1000 && slider.getValue() > 0);
    // The list has ended once stop is selected and a reset is logged.
    waitFor("the list ends", () -> stopPausePlayPreload.get(0).isSelected() && developerLog(pane).contains("reset"));
    String log = developerLog(pane);
    // Cutting at the last manager's header keeps a.wav's lines out of the checks below.
    log = log.substring(log.lastIndexOf("stand-in manager"));   // b.wav's manager
    assertBefore(log, "sinkDriver 'IDNClient'", "FileReader: '" + b.getPath() + "' (WAV), duration 1000 ms");
    // These lines have to appear in exactly this order, one after another.
    assertTrue(log.contains("end of media at 1.000 s (leadout)\ntransport play -> idle at 1.000 s\nreset"), log);
  }

  @Test
  void playlistPausesSeeksPreloadsAndStops() throws Exception {
    File a = wav("a.wav", 2.0);
    WPPLXRootPane pane = onEdt(() -> (WPPLXRootPane) WParsecRootPane.createRootPane("pplx", null));
    edt(() -> { pane.addFile(a); show(pane); });
    WControlPanel control = find(pane, WControlPanel.class).get(0);
    List<JToggleButton> stopPausePlayPreload = find(control, JToggleButton.class);
    JSlider slider = find(control, JSlider.class).get(0);

    // Pause is pressed from idle, with nothing playing yet.
    click(stopPausePlayPreload.get(1));
    waitFor("paused", () -> developerLog(pane).contains("transport idle -> pause at 0.000 s"));
    // Setting the value while adjusting and then clearing the flag acts like a drag released at
    // 700 ms; the log must show one seek to 0.700 s.
    edt(() -> { slider.setValueIsAdjusting(true); slider.setValue(700); slider.setValueIsAdjusting(false); });
    click(stopPausePlayPreload.get(3));
    click(stopPausePlayPreload.get(0));
    waitFor("stopped", () -> developerLog(pane).contains("reset"));
    String log = developerLog(pane);
    assertTrue(log.contains("seek to 0.700 s (pause)\ntransport pause -> preload at 0.700 s\n"
        + "transport preload -> idle at 0.700 s\nreset: all graphs discarded"), log);
  }

  @Test
  void transformChangeWhilePlayingReachesTheEngineAndLightsThePluginLamp() throws Exception {
    // The path is relative to the working directory; the copy sits next to list.pplx, so its
    // relative uri finds it.
    Files.copy(new File("../examples/sample.idn").toPath(), dir.resolve("sample.idn"));
    // The plugin on jack 'Laser 1' is patched to laser1 from SINKS and given a scaling of 0.5.
    File list = write("list.pplx", "<pplx version='1.0'><entry><source uri='sample.idn'><trunk><jack name='Laser 1'>"
        + "<plugin style='LaproKit:transform' patch='laser1' rpc='{\"jsonrpc\": \"2.0\", \"method\": \"update\", "
        + "\"params\": {\"scaling\": [0.5, 0.5]}}' /></jack></trunk></source></entry></pplx>");
    WParsecRootPane pane = onEdt(() -> WParsecRootPane.createRootPane(null, list));
    // Selects the first entry while the frame is being shown.
    edt(() -> { assertTrue(pane.loadSinkSetup(write("sinks.xml", SINKS))); show(pane); find(pane, JTable.class).get(0).setRowSelectionInterval(0, 0); });
    WControlPanel control = find(pane, WControlPanel.class).get(0);
    // The control panel has its own indicator; the other one is the plugin's lamp.
    WAlertIndicator lamp = find(pane, WAlertIndicator.class).stream().filter(l -> l.getParent() != control).findFirst().get();

    click(find(control, JToggleButton.class).get(2));
    waitFor("playing", () -> developerLog(pane).contains("transport idle -> play"));
    // The first filter button opens its spec's dialog.
    click(find(pane, UFilterButton.class).get(0));
    // The last visible WTransformDialog is the one just opened.
    WTransformDialog dialog = onEdt(() -> (WTransformDialog) find(Window.getWindows(), WTransformDialog.class));
    edt(() -> find(dialog, JScrollBar.class).get(2).setValue(60));   // translation X 0.6 at scaling 0.5
    waitFor("the plugin's Clip lamp", () -> Color.RED.equals(lamp.getForeground()));
    assertTrue(developerLog(pane).contains("(LaproKit/transform): rpc update, output clipped"));
  }

  @Test
  void driverConfigurationStartsRenderThenSourceSystemAndStops() throws Exception {
    File a = wav("a.wav", 5.0);
    // The feed plays a 5 s WAV, and the render system is SINKS without its root tags.
    File pdcx = write("show.pdcx", "<pdcx version='1.0'><sourceSystem><sourceDriver driverID='FileReader'>"
        + "<feed style='WAV' name='show' setup=' path:\"" + a.getPath() + "\"; '><trunk setup=' profile:\"audio\"; '>"
        + "<jack name='stdSound' setup=' mapping:\"phonic\"; ' /></trunk></feed></sourceDriver></sourceSystem>"
        + "<renderSystem>" + SINKS.replace("<dxcSetup>", "").replace("</dxcSetup>", "") + "</renderSystem></pdcx>");
    WParsecRootPane pane = onEdt(() -> WParsecRootPane.createRootPane(null, pdcx));
    edt(() -> show(pane));
    List<JToggleButton> buttons = new ArrayList<>();
    for (JToggleButton t : find(pane, JToggleButton.class)) {
      // Start and stop are the grouped toggle buttons with no text, taken in component order.
      if (((DefaultButtonModel) t.getModel()).getGroup() != null && t.getText().isEmpty()) buttons.add(t);   // start, stop
    }

    click(buttons.get(0));
    waitFor("playing", () -> buttons.get(0).isSelected() && developerLog(pane).contains("transport idle -> play"));
    click(buttons.get(1));
    waitFor("stopped", () -> buttons.get(1).isSelected() && developerLog(pane).contains("reset: all graphs discarded"));
    String log = developerLog(pane);
    assertBefore(log, "sinkDriver 'IDNClient'", "FileReader: '" + a.getPath() + "' (WAV), duration 5000 ms");
    // Both the second graph and the return to idle have to be logged.
    assertTrue(log.contains("graph 2 built") && log.contains("transport play -> idle"), log);
  }

  @Test
  void laserJockeyPlayBuildsItsSinkAndSourceDocuments() throws Exception {
    WParsecRootPane pane = onEdt(() -> WParsecRootPane.createRootPane("plj", null));
    // The sinks are typed into the first text area and take effect through Apply Sinks.
    edt(() -> { show(pane); find(pane, JTextArea.class).get(0).setText(SINKS); });
    click(button(pane, "Apply Sinks"));
    List<JToggleButton> stopPlay = find(pane, JToggleButton.class);

    click(stopPlay.get(1));
    waitFor("playing", () -> developerLog(pane).contains("transport idle -> play"));
    click(stopPlay.get(0));
    waitFor("stopped", () -> developerLog(pane).contains("reset: all graphs discarded"));
    String log = developerLog(pane);
    // The pane builds its own IDNServer and SysInlet source drivers.
    assertBefore(log, "sinkDriver 'IDNClient'", "sourceDriver 'IDNServer'");
    assertTrue(log.contains("sourceDriver 'SysInlet'") && log.contains("transport play -> idle"), log);
  }

  @Test
  void xmlPaneBuildsTheSinkSetupBeforeItsDocumentAndPlaysPausesStops() throws Exception {
    File a = wav("a.wav", 1.0);
    File xml = write("show.xml", "<dxcSetup><sourceDriver driverID='FileReader'><feed style='WAV' setup='path:\""
        + a.getPath() + "\"'/></sourceDriver></dxcSetup>");
    WParsecRootPane pane = onEdt(() -> WParsecRootPane.createRootPane(null, xml));
    edt(() -> { assertTrue(pane.loadSinkSetup(write("sinks.xml", SINKS))); show(pane); });
    // Capturing starts after showing, so only what the menu items print is read.
    System.setOut(new PrintStream(console, true));

    click(item(pane, "System", "Play"));
    // The private stream manager exists while playing and is null after Stop.
    assertNotNull(field(pane, "streamManager"));
    click(item(pane, "System", "Pause"));
    click(item(pane, "System", "Stop"));
    assertNull(field(pane, "streamManager"));
    String out = console.toString();
    assertBefore(out, "sinkDriver 'IDNClient'", "FileReader: '" + a.getPath());
    assertTrue(out.contains("transport idle -> play at 0.000 s\n[DexConnect] transport play -> pause"), out);
    // The reset must be the last line printed.
    assertTrue(out.contains("-> idle") && out.endsWith("reset: all graphs discarded\n"), out);
  }

  @Test
  void idnTapeMenuBuildsTheSinkSetupFirstAndPreloads() throws Exception {
    // The copy's name has an apostrophe and a space in it.
    Files.copy(new File("../examples/sample.idn").toPath(), dir.resolve("Bob's sample.idn"));
    WParsecRootPane pane = onEdt(() -> WParsecRootPane.createRootPane(null, dir.resolve("Bob's sample.idn").toFile()));
    edt(() -> { assertTrue(pane.loadSinkSetup(write("sinks.xml", SINKS))); show(pane); });
    System.setOut(new PrintStream(console, true));

    click(item(pane, "Tape", "Play"));
    click(item(pane, "Tape", "Pause"));
    click(item(pane, "Tape", "Preload"));
    click(item(pane, "Tape", "Stop"));
    String out = console.toString();
    // 2400 ms is the sample file's duration.
    assertBefore(out, "sinkDriver 'IDNClient'", "(IDN), duration 2400 ms");
    assertTrue(out.contains("play -> pause at") && out.contains("pause -> preload at") && out.contains("preload -> idle"), out);
    // The stream manager is reached through the source manager, again by reflection.
    assertEquals(null, field(field(pane, "sourceManager"), "streamManager"));
  }

  // ---------------------------------------------------------------- helpers

  File write(String name, String text) {
    try {
      return Files.writeString(dir.resolve(name), text).toFile();
    } catch (IOException e) {
      // IOException is rethrown unchecked.
      throw new RuntimeException(e);
    }
  }

  /** 48 kHz 16-bit stereo silence, the only WAV form the playlist takes. */
  File wav(String name, double seconds) throws IOException {
    File f = dir.resolve(name).toFile();
    // Data size is 4 bytes per frame: 1.5 s gives 72000 frames, 288000 bytes.
    int data = (int) (seconds * 48000) * 4;
    try (RandomAccessFile out = new RandomAccessFile(f, "rw")) {
      out.writeBytes("RIFF");
      // WAV fields are little-endian while RandomAccessFile writes big-endian, hence reverseBytes;
      // 36 + data is the file length minus 8.
      out.writeInt(Integer.reverseBytes(36 + data));
      out.writeBytes("WAVEfmt ");
      out.write(new byte[] { 16, 0, 0, 0, 1, 0, 2, 0, (byte) 0x80, (byte) 0xBB, 0, 0, 0, (byte) 0xEE, 2, 0, 4, 0, 16, 0 });
      out.writeBytes("data");
      out.writeInt(Integer.reverseBytes(data));
      // The length is set instead of writing samples: a 44-byte header plus the data.
      out.setLength(44 + data);
    }
    return f;
  }

  static void assertBefore(String text, String first, String second) {
    // If second is missing its index is -1, so the check fails as it should.
    assertTrue(text.contains(first) && text.indexOf(first) < text.indexOf(second), text);
  }

  static void show(WParsecRootPane pane) {
    WParsecFrame frame = new WParsecFrame(pane);
    frame.pack();
    frame.setVisible(true);
  }

  static void edt(ThrowingRunnable r) throws Exception {
    onEdt(() -> { r.run(); return null; });
  }

  static <T> T onEdt(Callable<T> c) throws Exception {
    // invokeAndWait throws when called on the event dispatch thread, so such calls run inline.
    if (SwingUtilities.isEventDispatchThread()) return c.call();
    Object[] result = new Object[1];
    Exception[] error = new Exception[1];
    SwingUtilities.invokeAndWait(() -> {
      // Exceptions come back through the array and are rethrown on the caller's thread; errors
      // such as failed assertions reach the caller inside an InvocationTargetException.
      try { result[0] = c.call(); } catch (Exception e) { error[0] = e; }
    });
    if (error[0] != null) throw error[0];
    @SuppressWarnings("unchecked") T t = (T) result[0];
    return t;
  }

  static void click(AbstractButton b) throws Exception {
    // doClick fires the button's actions at once, on the event dispatch thread.
    edt(b::doClick);
  }

  static void waitFor(String what, Callable<Boolean> condition) throws Exception {
    // Polls every 20 ms for up to 15 s, each check on the event dispatch thread.
    for (long end = System.currentTimeMillis() + 15000; !onEdt(condition); Thread.sleep(20)) {
      assertTrue(System.currentTimeMillis() < end, "timed out waiting for: " + what);
    }
  }

  static <T> List<T> find(Container c, Class<T> type) {
    List<T> found = new ArrayList<>();
    // A JMenu's items live in its popup, not among its children; the search is depth-first in
    // component order.
    for (Component child : c instanceof JMenu ? ((JMenu) c).getMenuComponents() : c.getComponents()) {
      if (type.isInstance(child)) found.add(type.cast(child));
      if (child instanceof Container) found.addAll(find((Container) child, type));
    }
    return found;
  }

  static <T> T find(Window[] windows, Class<T> type) {
    T last = null;
    // The last visible match in getWindows order, or null.
    for (Window w : windows) if (type.isInstance(w) && w.isVisible()) last = type.cast(w);
    return last;
  }

  static JButton button(Container c, String text) {
    // The first button with exactly this text; get() throws if there is none.
    return find(c, JButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
  }

  static JMenuItem item(WParsecRootPane pane, String menu, String text) {
    for (int i = 0; i < pane.getJMenuBar().getMenuCount(); i++) {
      JMenu m = pane.getJMenuBar().getMenu(i);
      if (m.getText().equals(menu)) {
        return find(m, JMenuItem.class).stream().filter(mi -> text.equals(mi.getText())).findFirst().get();
      }
    }
    throw new AssertionError("no menu " + menu);
  }

  /** Opens Tools ▸ Developer Log… and reads it. */
  static String developerLog(WParsecRootPane pane) throws Exception {
    return onEdt(() -> {
      item(pane, "Tools", "Developer Log...").doClick();
      // The menu item opens or raises the log window, whose first text area holds the whole log.
      return find(find(Window.getWindows(), WLogFrame.class), JTextArea.class).get(0).getText();
    });
  }

  static String labelText(WControlPanel control) {
    StringBuilder s = new StringBuilder();
    // Indicators are labels too and are left out.
    find(control, javax.swing.JLabel.class).stream().filter(l -> !(l instanceof WAlertIndicator)).forEach(l -> s.append(l.getText()));
    return s.toString();
  }

  static Object field(Object owner, String name) throws Exception {
    // getDeclaredField looks only at the runtime class, not its superclasses.
    Field f = owner.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(owner);
  }

  /**
   * Lets edt take lambdas that throw checked exceptions.
   */
  interface ThrowingRunnable {
    void run() throws Exception;
  }
}
