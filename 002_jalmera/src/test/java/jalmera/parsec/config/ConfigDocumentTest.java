/*
 * Builds source and render driver systems with addNew, which runs the same listener as the panels'
 * New menu items. The systems are written to PDCX files and read back. roundTrip writes, reads and
 * writes again, and requires identical text, so the reader must keep everything the writer puts
 * out. Each test then walks the read panels by stem index to check single values. The second test
 * derives a file-reader feed from an IDN file written byte by byte.
 */
package jalmera.parsec.config;

import static jalmera.parsec.config.TestSetupProvider.addNew;
import static org.junit.jupiter.api.Assertions.*;

import jalmera.io.idn.IDNFile;
import jalmera.parsec.pdcx.PDCXReader;
import jalmera.parsec.pdcx.PDCXWriter;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Driver configurations built as the editor's menus build them, saved and read back.
 */
class ConfigDocumentTest
{
	@TempDir
	Path dir;

	/* Writes both systems, reads them back and writes them again: the two texts must match
	 */
	private PDCXReader roundTrip (WSystemPanel source, WSystemPanel render, String firstText[]) throws Exception
	{
		// Both files are in the per-test temporary directory, and the second is written only from
		// what the reader rebuilt.
		File first = dir.resolve("first.pdcx").toFile(), second = dir.resolve("second.pdcx").toFile();
		PDCXWriter.writeTo(first, source, render);
		PDCXReader reader = PDCXReader.readFrom(first, new TestSetupProvider());
		PDCXWriter.writeTo(second, reader.getSourceSystemPanel(), reader.getRenderSystemPanel());
		// firstText is a one-element array used as an out parameter, since the method already
		// returns the reader.
		firstText[0] = Files.readString(first.toPath());
		assertEquals(firstText[0], Files.readString(second.toPath()));
		return reader;
	}

	@Test
	void menuBuiltSystemsRoundTrip () throws Exception
	{
		TestSetupProvider provider = new TestSetupProvider();
		WSystemPanel source = new WSystemPanel(provider, ConfigSchema.sourceSystemElement);
		// The nested addNew calls build driver, feed and trunk in one chain, because each call
		// returns the child it added.
		WConfigPanel trunk = addNew(addNew(addNew(source, ConfigSchema.idnServerDriver, null),
				ConfigSchema.idnRTServerFeed, null), ConfigSchema.idnRTTrunk, null);
		WConfigPanel jack = addNew(trunk, ConfigSchema.idnRTJack, "lapro");
		// Apostrophes must survive writing, since the written text quotes attributes with single
		// quotes, as the driverID checks below show.
		jack.putAttrib("name", "Bob's jack");
		WConfigPanel dsp = addNew(jack, ConfigSchema.idnRTJack.getChildSchema("plugin"), null);
		dsp.putAttrib("style", "LaproKit:transform");
		dsp.putAttrib("patch", "Bob's svc");
		WConfigPanel copies = addNew(trunk, ConfigSchema.idnRTJack, "audio");
		addNew(copies, ConfigSchema.idnRTJack.getChildSchema("plugin"), null).putAttrib("patch", "a");
		// The second plugin is disabled, while the first never gets an enabled attribute; the
		// checks after reading tell the two apart.
		addNew(copies, ConfigSchema.idnRTJack.getChildSchema("plugin"), null).putAttrib("enabled", "false");

		WSystemPanel render = new WSystemPanel(provider, ConfigSchema.renderSystemElement);
		WConfigPanel client = addNew(render, ConfigSchema.idnClientDriver, null);
		WConfigPanel module = addNew(client, ConfigSchema.rtClientModule, null);
		// Given here in short IPv6 form, it reads back in the full form InetAddress prints.
		module.putSetupValue("remoteAddress", "[::1]:9000");
		WConfigPanel service = addNew(module, ConfigSchema.idnClientService, "lapro");
		service.putAttrib("name", "Bob's svc");
		addNew(service, ConfigSchema.idnClientService.getChildSchema("plugin"), null).putAttrib("style", "LaproKit:shutter");
		WConfigPanel filter = addNew(render, ConfigSchema.laproKitDriver, "transform");
		// The JSON holds an apostrophe, '<', '&' and '>', and all of them must be escaped in the
		// written text and restored on reading.
		filter.putAttrib("rpc", "{\"jsonrpc\": \"2.0\", \"method\": \"update\", \"params\": {\"label\": \"Bob's <&>\"}}");
		filter.getStemPanel(0).putAttrib("name", "lane");
		addNew(filter.getStemPanel(0), ConfigSchema.filterService.getChildSchema("plugin"), null).putAttrib("patch", "Bob's svc");
		// A driver's driverID cannot be changed. The attempt throws, and the text still names
		// IDNClient afterwards.
		assertThrows(IllegalArgumentException.class, () -> client.putAttrib("driverID", "FileWriter"));

		String text[] = new String[1];
		PDCXReader reader = roundTrip(source, render, text);
		for (String driverID : new String[] { "IDNServer", "IDNClient", "LaproKit" })
			assertTrue(text[0].contains("driverID='" + driverID + "'"), driverID);
		// Three stem steps from the system lead through driver, feed and trunk. The trunk's stems
		// are the two jacks, in the order they were added above.
		WConfigPanel readJacks = reader.getSourceSystemPanel().getStemPanel(0).getStemPanel(0).getStemPanel(0);
		assertEquals("Bob's jack", readJacks.getStemPanel(0).getAttrib("name"));
		WConfigPanel readCopies = readJacks.getStemPanel(1);
		assertEquals(2, readCopies.getStemPanelCount());
		// The plugin that never had enabled set still has none, while the explicit false survives.
		assertNull(readCopies.getStemPanel(0).getAttrib("enabled"));
		assertEquals("false", readCopies.getStemPanel(1).getAttrib("enabled"));
		WConfigPanel readModule = reader.getRenderSystemPanel().getStemPanel(0).getStemPanel(0);
		// Stem 0 of the render system is the client driver, and its stem 0 is the module.
		assertEquals("[0:0:0:0:0:0:0:1]:9000", readModule.getSetupValue("remoteAddress").toString());
		// Stem 1 is the LaproKit filter, the second driver added to render.
		assertTrue(reader.getRenderSystemPanel().getStemPanel(1).getAttrib("rpc").contains("Bob's <&>"));
	}

	/* An IDN file with one anchor of two tracks and no movie
	 */
	private File writeIDNFile () throws Exception
	{
		File file = dir.resolve("show.idn").toFile();
		IDNFile idnFile = new IDNFile(file.getPath());
		idnFile.open("rw");
		idnFile.close();
		try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
			// The header just written is patched at offset 96 with the long 0x80. Then a 256-byte
			// block, a 128-byte part followed by two 64-byte parts, is written at offset 0x80. The
			// names at offsets 4, 132 and 196 are the ones the test below expects for the trunk
			// and its two tracks.
			raf.seek(96);
			raf.writeLong(0x80);
			byte anchor[] = new byte[128 + 2 * 64];
			anchor[0] = 1; anchor[2] = 0x38; anchor[3] = (byte) 0x80;
			System.arraycopy("Stream A".getBytes(StandardCharsets.US_ASCII), 0, anchor, 4, 8);
			anchor[128] = 1; anchor[129] = (byte) 0x80;
			System.arraycopy("Laser 1".getBytes(StandardCharsets.US_ASCII), 0, anchor, 132, 7);
			anchor[192] = 2; anchor[193] = 0x05;
			System.arraycopy("DMX".getBytes(StandardCharsets.US_ASCII), 0, anchor, 196, 3);
			raf.seek(0x80);
			raf.write(anchor);
		}
		return file;
	}

	@Test
	void fileReaderFeedComesFromTheIDNFile () throws Exception
	{
		File file = writeIDNFile();
		WSystemPanel source = new WSystemPanel(new TestSetupProvider(), ConfigSchema.sourceSystemElement);
		WSourceDriverPanel driver = (WSourceDriverPanel) addNew(source, ConfigSchema.fileReaderDriver, null);
		// addFileReader takes the file itself, and everything checked below is derived from its
		// contents.
		driver.addFileReader(file);

		String text[] = new String[1];
		WConfigPanel feed = roundTrip(source, null, text).getSourceSystemPanel().getStemPanel(0).getStemPanel(0);
		assertEquals("IDN", feed.getAttrib("style"));
		assertEquals(file.getAbsolutePath(), feed.getSetupValue("path"));
		WConfigPanel trunk = feed.getStemPanel(0);
		assertEquals("Stream A", trunk.getAttrib("name"));
		// Setup values keep their own types: anchorNum reads back as the string "1", while
		// serviceID below is the Integer 1.
		assertEquals("1", trunk.getSetupValue("anchorNum"));
		assertEquals(2, trunk.getStemPanelCount());
		WConfigPanel laser = trunk.getStemPanel(0), dmx = trunk.getStemPanel(1);
		assertEquals("Laser 1", laser.getAttrib("name"));
		assertEquals("lapro", laser.getAttrib("style"));
		assertEquals(1, laser.getSetupValue("serviceID"));
		assertEquals("DMX", dmx.getAttrib("name"));
		assertEquals("DMX512", dmx.getAttrib("style"));
		// Tracks taken from the file carry no patch.
		assertNull(laser.getAttrib("patch"));
	}
}
