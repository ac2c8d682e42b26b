/*
 * Builds render systems with addNew and turns them into the engine's XML through
 * SystemProxyBuilder, FlowProxyEditor and FlowProxy. The text is then checked by counting and
 * matching fragments. An empty system gives no document at all. The full system mixes a client, a
 * LaproKit filter and a server jack with patched, chained and disabled plugins.
 */
package jalmera.parsec.routes;

import static jalmera.parsec.config.TestSetupProvider.addNew;
import static org.junit.jupiter.api.Assertions.*;

import jalmera.parsec.config.ConfigSchema;
import jalmera.parsec.config.SystemProxyBuilder;
import jalmera.parsec.config.TestSetupProvider;
import jalmera.parsec.config.WConfigPanel;
import jalmera.parsec.config.WSourceDSPPanel;
import jalmera.parsec.config.WSystemPanel;

import org.junit.jupiter.api.Test;

/**
 * The document the engine gets for a render system, built as FlowManager.loadProxy builds it.
 */
class SystemProxyBuilderTest
{
	private static String build (WSystemPanel system) throws Exception
	{
		FlowManager flowManager = new FlowManager();
		FlowProxy proxy = new FlowProxy(flowManager);
		new SystemProxyBuilder(system).buildFlowProxy(new FlowProxyEditor(proxy, flowManager));
		return proxy.getXML();
	}

	@Test
	void renderSystemBecomesOneSetupWithPluginFilters () throws Exception
	{
		WSystemPanel render = new WSystemPanel(new TestSetupProvider(), ConfigSchema.renderSystemElement);
		// A system with no drivers yields null rather than an empty setup.
		assertNull(build(render));

		WConfigPanel module = addNew(addNew(render, ConfigSchema.idnClientDriver, null), ConfigSchema.rtClientModule, null);
		WConfigPanel service = addNew(module, ConfigSchema.idnClientService, "lapro");
		service.putAttrib("name", "Laser");
		addNew(service, ConfigSchema.idnClientService.getChildSchema("plugin"), null).putAttrib("style", "LaproKit:shutter");
		WConfigPanel filter = addNew(render, ConfigSchema.laproKitDriver, "transform");
		filter.getStemPanel(0).putAttrib("name", "lane");
		filter.getStemPanel(0).putAttrib("patch", "Laser");
		WConfigPanel trunk = addNew(addNew(addNew(render, ConfigSchema.idnServerDriver, null),
				ConfigSchema.idnRTServerFeed, null), ConfigSchema.idnRTTrunk, null);
		WConfigPanel jack = addNew(trunk, ConfigSchema.idnRTJack, "lapro");
		WSourceDSPPanel dsp = (WSourceDSPPanel) addNew(jack, ConfigSchema.idnRTJack.getChildSchema("plugin"), null);
		dsp.putAttrib("style", "LaproKit:transform");
		dsp.putAttrib("patch", "lane");
		addNew(jack, ConfigSchema.idnRTJack.getChildSchema("plugin"), null).putAttrib("patch", "Laser");
		// Of the jack's three plugins, this disabled one must not appear in the jack's patch list
		// checked below.
		addNew(jack, ConfigSchema.idnRTJack.getChildSchema("plugin"), null).putAttrib("enabled", "false");
		// This disabled jack is dropped, so only one <jack element is expected.
		addNew(trunk, ConfigSchema.idnRTJack, "lapro").putAttrib("enabled", "false");

		String xml = build(render);
		assertTrue(xml.startsWith("<dxcSetup>\n") && xml.endsWith("</dxcSetup>"), xml);
		// split with limit -1 keeps trailing empty strings, so length - 1 counts the occurrences
		// even when a match ends the text.
		assertEquals(1, xml.split("<dxcSetup>", -1).length - 1, xml);
		// the filter driver and the two DSP plugins are remote objects
		assertEquals(3, xml.split("objID='", -1).length - 1, xml);
		String name = dsp.getPluginName();
		// The jack patch lists the enabled plugins in order: the DSP by its generated plugin name,
		// then Laser.
		assertTrue(xml.contains("<jack style='lapro' patch='" + name + ",Laser'/>"), xml);
		assertTrue(xml.contains("<service style='lapro' name='" + name + "' patch='lane' />"), xml);
		// Only the leading F of these looked-up and patched values is checked, so the text after
		// it may vary.
		assertTrue(xml.contains("<service lookup='F"), xml);
		assertTrue(xml.contains("name='Laser' patch='F"), xml);
		assertEquals(1, xml.split("<jack", -1).length - 1, xml);
	}
}
