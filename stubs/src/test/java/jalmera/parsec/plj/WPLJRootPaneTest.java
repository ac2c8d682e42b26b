package jalmera.parsec.plj;

import static jalmera.parsec.SwingJobs.button;
import static jalmera.parsec.SwingJobs.click;
import static jalmera.parsec.SwingJobs.findAll;
import static jalmera.parsec.SwingJobs.onEDT;
import static jalmera.parsec.SwingJobs.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import jalmera.io.dln.DLNCaptureMap;
import jalmera.io.dln.DLNUnitID;
import jalmera.parsec.WParsecRootPane;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;

import org.junit.jupiter.api.Test;

import stubs.dln.DLNFeedStandIn;

/**
 * The laser jockey against the DLN feed stand-in: Find Feeds, Apply Sinks, Play and Stop.
 *
 * Find Feeds broadcasts its poll on the machine's non-loopback interfaces only. So that nothing
 * leaves this machine, the job runs in a process in a network namespace of its own (unshare, as
 * root there), whose one such interface, v0, has a loopback address, 127.1.0.1/16. Where no such
 * namespace can be made, the test is skipped.
 */
class WPLJRootPaneTest
{
	private static final String NAMESPACE_SETUP = "ip link set lo up && ip link add v0 type veth peer name v1"
		+ " && ip addr add 127.1.0.1/16 brd 127.1.255.255 dev v0 && ip link set v0 up && ip link set v1 up"
		+ " && echo 1 > /proc/sys/net/ipv4/conf/all/route_localnet && echo 1 > /proc/sys/net/ipv4/conf/v0/route_localnet";

	private static final String SINKS = "<dxcSetup>\n"
		+ "  <sinkDriver driverID='IDNClient'>\n"
		+ "    <module style='IDN-RT'>\n"
		+ "      <service name='Laser A' style='lapro' />\n"
		+ "    </module>\n"
		+ "  </sinkDriver>\n"
		+ "  <sinkDriver driverID='SysOutlet'>\n"
		+ "    <module style='PCM'>\n"
		+ "      <service name='stdSound' style='audio' />\n"
		+ "    </module>\n"
		+ "  </sinkDriver>\n"
		+ "</dxcSetup>\n";

	@Test
	void findFeedsApplySinksPlayStop() throws Exception
	{
		Process child;
		try
		{
			child = new ProcessBuilder("unshare", "-rn", "sh", "-c", "(" + NAMESPACE_SETUP + ") || exit 77; exec \"$0\" -cp \"$1\" " + getClass().getName(),
				ProcessHandle.current().info().command().orElse("java"), System.getProperty("java.class.path")).redirectErrorStream(true).start();
		}
		catch(IOException e)
		{
			child = null;
		}
		assumeTrue(child != null, "no unshare");
		String output = new String(child.getInputStream().readAllBytes());
		int exitCode = child.waitFor();
		assumeTrue(exitCode != 77, "no network namespace: " + output);
		assertEquals(0, exitCode, output);
	}

	/* The job, in the network namespace */
	public static void main(String[] args)
	{
		try
		{
			BlockingQueue<String> routes = new LinkedBlockingQueue<String>();
			new DLNFeedStandIn(null, DLNUnitID.parseString("0A-0011223344"), "StandIn Feed", new DLNCaptureMap())
			{
				protected void routeReceived(String line)
				{
					routes.add(line);
				}
			};
			WParsecRootPane pane = onEDT(() -> WParsecRootPane.createRootPane("plj", null));

			click(button(pane, JButton.class, "Find Feeds"));
			waitFor("the feed in the list", () -> findAll(pane, JCheckBox.class).size() == 1);
			onEDT(() ->
			{
				assertEquals("0A-0011223344", findAll(pane, JCheckBox.class).get(0).getText());
				assertTrue(findAll(pane, JLabel.class).stream().anyMatch(label -> label.getText().equals("StandIn Feed")));
				assertTrue(findAll(pane, JLabel.class).stream().anyMatch(label -> label.getText().equals("/127.1.0.1")));
				findAll(pane, JTextArea.class).get(0).setText(SINKS);
				return null;
			});

			click(button(pane, JButton.class, "Apply Sinks"));
			@SuppressWarnings("unchecked")
			JComboBox<String> patch = onEDT(() -> findAll(pane, JComboBox.class).get(0));
			waitFor("the patch choices", () -> patch.getItemCount() > 1);
			// a laser feed is offered the laser services only, not the audio one
			assertEquals(List.of("void", "Laser A"), onEDT(() -> IntStream.range(0, patch.getItemCount()).mapToObj(patch::getItemAt).toList()));

			List<JToggleButton> stopPlay = onEDT(() -> findAll(pane, JToggleButton.class));
			stopPlay.removeIf(button -> button.getClass() != JToggleButton.class);
			onEDT(() -> { patch.setSelectedIndex(1); return null; });
			click(stopPlay.get(1));
			assertRoute(routes, "START 0x81 flags=0x02 captureID=0 serviceID=1 bridgeType=0x21 port=0");
			click(stopPlay.get(0));
			assertRoute(routes, "STOP 0x82 flags=0x03 captureID=0 serviceID=0 bridgeType=0x00 port=0");

			// with no patch the feed got no jack, so Play starts no route for it
			onEDT(() -> { patch.setSelectedIndex(0); return null; });
			click(stopPlay.get(1));
			waitFor("Play", () -> stopPlay.get(1).isSelected());
			click(stopPlay.get(0));
			assertRoute(routes, "STOP 0x82");
			System.exit(0);
		}
		catch(Throwable e)
		{
			e.printStackTrace();
			System.exit(1);
		}
	}

	private static void assertRoute(BlockingQueue<String> routes, String route) throws InterruptedException
	{
		String line = routes.poll(10, TimeUnit.SECONDS);
		assertTrue(line != null && line.contains(route), "expected " + route + ", received " + line);
	}
}
