package jalmera.parsec.config;

import static jalmera.parsec.SwingJobs.button;
import static jalmera.parsec.SwingJobs.disposeWindows;
import static jalmera.parsec.SwingJobs.findAll;
import static jalmera.parsec.SwingJobs.onEDT;
import static jalmera.parsec.SwingJobs.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import jalmera.io.dln.DLNCaptureMap;
import jalmera.io.dln.DLNUnitID;
import jalmera.io.idn.IDNServiceMap;
import jalmera.io.idn.IDNUnitID;
import jalmera.parsec.pdcx.WPDCXRootPane;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.nio.file.Path;

import javax.swing.JMenuItem;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.dln.DLNFeedStandIn;
import stubs.idn.IDNServerStandIn;

/**
 * The driver configuration's network scans, "Find IDN Servers" and "Find IDN Emitters", against
 * the stand-ins on this machine. The scans run through the panels' own scan methods with a
 * one-address region, 127.0.0.1, so nothing is broadcast.
 */
class NetworkScanTest
{
	private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

	private AutoCloseable standIn;

	@AfterEach
	void stop() throws Exception
	{
		standIn.close();
		disposeWindows();
	}

	/* A new child of the pane's system panel (render or source), added as its "New" item does */
	private static WConfigPanel addDriver(WPDCXRootPane pane, ConfigSchema.Element system, ConfigSchema.Element driver)
	{
		for(WSystemPanel systemPanel : findAll(pane, WSystemPanel.class))
		{
			if(systemPanel.getElementSchema() == system)
			{
				new UMenuButton.CreatePanelListener(systemPanel, driver).actionPerformed(null);
				return systemPanel.getStemPanel(systemPanel.getStemPanelCount() - 1);
			}
		}
		throw new AssertionError("No " + system);
	}

	/* Runs the panel's scan of the named menu item on 127.0.0.1 and waits until its merge has ended */
	private static void scan(WConfigPanel panel, String itemText, String method) throws Exception
	{
		JMenuItem item = onEDT(() ->
		{
			// what the first press on the panel's menu button does
			UMenuButton menuButton = new UMenuButton(panel);
			panel.buildPopupMenu(menuButton);
			JMenuItem scanItem = button(menuButton.getPopupMenu(), JMenuItem.class, itemText);
			Method scan = panel.getClass().getDeclaredMethod(method, Object.class);
			scan.setAccessible(true);
			scan.invoke(panel, LOOPBACK.getHostAddress());
			return scanItem;
		});
		waitFor("the merge of " + itemText, item::isEnabled);
	}

	/* A second, identical scan must leave the configuration saved after the first one unmarked */
	@Test
	void findIDNServersAddsTheServerOnce(@TempDir Path dir) throws Exception
	{
		IDNServiceMap services = new IDNServiceMap();
		IDNServiceMap.ServiceEntry laser = new IDNServiceMap.ServiceEntry(1, "Laser A");
		laser.serviceType = 0x80;
		services.addServiceEntry(laser, 0);
		IDNServiceMap.ServiceEntry dmx = new IDNServiceMap.ServiceEntry(2, "DMX B");
		dmx.serviceType = 0x05;
		services.addServiceEntry(dmx, 0);
		IDNServerStandIn server = new IDNServerStandIn(LOOPBACK, IDNUnitID.parseString("07-020011223344"), "StandIn Laser", services);
		standIn = server::close;

		WPDCXRootPane pane = onEDT(() -> new WPDCXRootPane(null));
		WConfigPanel driver = onEDT(() -> addDriver(pane, ConfigSchema.renderSystemElement, ConfigSchema.idnClientDriver));
		for(int round=0; round<2; round++)
		{
			scan(driver, "Find IDN Servers", "findIDNServers");
			if(round == 0)
			{
				// what File > Save does once the document has a file
				Method save = WPDCXRootPane.class.getDeclaredMethod("save", File.class);
				save.setAccessible(true);
				onEDT(() -> save.invoke(pane, dir.resolve("scan.pdcx").toFile()));
			}
			onEDT(() ->
			{
				assertFalse(pane.getTitle().endsWith(" *"), pane.getTitle());
				assertEquals(1, driver.getStemPanelCount());
				WConfigPanel module = driver.getStemPanel(0);
				assertEquals("07-020011223344", module.getSetupValue("unitID").toString());
				assertEquals("StandIn Laser", module.getSetupValue("unitName"));
				assertEquals("127.0.0.1", module.getSetupValue("remoteAddress").toString());
				assertEquals(2, module.getStemPanelCount());
				assertEquals("Laser A", module.getStemPanel(0).getAttrib("name"));
				assertEquals("lapro", module.getStemPanel(0).getAttrib("style"));
				assertEquals("DMX B", module.getStemPanel(1).getAttrib("name"));
				assertEquals("DMX512", module.getStemPanel(1).getAttrib("style"));
				return null;
			});
		}
	}

	@Test
	void findIDNEmittersAddsTheFeedOnce() throws Exception
	{
		DLNCaptureMap captures = new DLNCaptureMap();
		DLNCaptureMap.CaptureEntry capture = new DLNCaptureMap.CaptureEntry(3, "Input 3");
		capture.captureType = 0x80;
		captures.addCaptureEntry(capture);
		DLNFeedStandIn feed = new DLNFeedStandIn(LOOPBACK, DLNUnitID.parseString("0A-0011223344"), "StandIn Feed", captures);
		standIn = feed::close;

		WConfigPanel collector = onEDT(() -> addDriver(new WPDCXRootPane(null), ConfigSchema.sourceSystemElement, ConfigSchema.idnCollector));
		for(int round=0; round<2; round++)
		{
			scan(collector, "Find IDN Emitters", "findIDNEmitters");
			onEDT(() ->
			{
				assertEquals(1, collector.getStemPanelCount());
				WConfigPanel listener = collector.getStemPanel(0);
				assertEquals("0A-0011223344", listener.getSetupValue("unitID").toString());
				assertEquals("StandIn Feed", listener.getSetupValue("unitName"));
				assertEquals(1, listener.getStemPanelCount());
				assertEquals("Input 3", listener.getStemPanel(0).getSetupValue("captureName"));
				assertEquals(3, listener.getStemPanel(0).getSetupValue("captureID"));
				return null;
			});
		}
	}
}
