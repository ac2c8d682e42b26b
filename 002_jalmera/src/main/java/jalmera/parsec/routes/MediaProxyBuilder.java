/*
 * Turns a MediaSource into the setup XML of a flow proxy. buildFlowProxy walks each enabled trunk
 * and that trunk's enabled jacks, and turns each jack's routing into a patch attribute.
 * buildPatchList follows plugin chains: it descends into transparent plugins (those with no
 * scheme) and emits a filterDriver element for each other plugin through buildPlugin. Plugin
 * elements collect in a shared buffer that is placed ahead of the source driver block, and
 * everything is wrapped in a dxcSetup root. Plugins, and the feed when it is file-based, draw
 * object IDs from the editor and are registered with it along the way.
 */
package jalmera.parsec.routes;

import jalmera.parsec.InternalParsecException;
import jalmera.parsec.ParsecException;
import jalmera.parsec.ParsecTools;

import java.io.File;
import java.net.URI;
import java.util.Iterator;

public class MediaProxyBuilder implements FlowProxyBuilder {
	private MediaSource mediaSource;
	
	/**
	 * Builds the objID, setup and rpc attributes shared by feed and plugin elements. An object ID
	 * is drawn only when the element has an agent, and an ID of 0 leaves the element unregistered.
	 * The setup text joins nameArg, the element's own setup args and the handler links from
	 * addObjectAgent, in that order, and is padded with a space on each side inside the quotes.
	 */
	private String buildGenericAttributes(FlowProxyEditor editor, String nameArg, MediaSource.Element element) {
		// Add object agent
		String objectAttr = "";
		String addSetupArg = "";
    	LocalObjectAgent objectAgent = element.getObjectAgent();
		int objID = objectAgent == null ? 0 : editor.getNextObjectNum();
		if (objID > 0) {
			objectAttr = " objID='"+objID+"'";
			addSetupArg = editor.addObjectAgent(objID, objectAgent);
		}
		String setupArg = ParsecTools.concatSetupParam(nameArg, element.getSetupArgs());
		setupArg = ParsecTools.concatSetupParam(setupArg, addSetupArg);
		// Add setup parameters
		String setupAttr = setupArg == null ? "" : " setup=' "+setupArg+" '";
		// Add RPC parameter
		String rpcArg = ParsecTools.trimString(element.getRPCArg());
		String rpcAttr = rpcArg == null ? "" : " rpc='"+rpcArg+"'";
		return objectAttr+setupAttr+rpcAttr;
	}
	
	/**
	 * Emits one filterDriver element named F<n> with a single service P<n>, whose patch lists the
	 * plugins that follow it, and returns P<n> so the caller can patch to it. For example, n = 3
	 * gives F3 and P3. The downstream chain is built first by the recursive call, and then this
	 * element is inserted at the front of pluginXML. Each plugin therefore ends up ahead of the
	 * plugins that follow it in its routing.
	 */
	private String buildPlugin(FlowProxyEditor editor, int serviceType, MediaSource.Plugin plugin, StringBuilder pluginXML) {
		StringBuilder filterXML = new StringBuilder();
		int pluginSvcs = editor.getNextPluginServiceNum();
		String patchStr = "P"+pluginSvcs;
		String driverIDAttr = " driverID='"+plugin.driverID+"'";			
		String schemeAttr = " style='"+plugin.scheme+"'";
		String filtNameAttr = " name='F"+pluginSvcs+"'";
		String pluginElmAttr = buildGenericAttributes(editor, null, plugin);
		filterXML.append("  <filterDriver"+driverIDAttr+schemeAttr+filtNameAttr+pluginElmAttr+">\n");
		
		String scheme = " style='"+ParsecTools.getServiceTypeText(serviceType)+"'";
		String nameStr = " name='"+patchStr+"'";

		String patchS = "";
		String patchStr2 = buildPatchList(editor, serviceType, plugin.routing, pluginXML);
		if (patchStr2 != null)
			patchS = " patch='"+patchStr2+"'";
		filterXML.append("    <service"+scheme+nameStr+patchS+" />\n");
		
		filterXML.append("  </filterDriver>");
		// The blank-line separator is added only when earlier plugin XML exists, so the buffer
		// never starts with blank lines.
		if (pluginXML.length() != 0) pluginXML.insert(0, "\n\n");
		pluginXML.insert(0, filterXML.toString());

		return patchStr;
	}
	
	/**
	 * Returns the comma-separated patch names for a routing. Disabled plugins are skipped,
	 * transparent plugins contribute their own downstream list in place, and other plugins add
	 * their P<n>. With no plugins, the routing's fixed patch is returned, which may be null,
	 * meaning no patch attribute. For example, [X real, T transparent leading to Y real] gives
	 * "P1, P2" if the editor hands out 1 and then 2.
	 */
	private String buildPatchList(FlowProxyEditor editor, int serviceType, MediaSource.Routing routing, StringBuilder pluginXML) {
		String patchStr = null;
		if (routing.plugins.size() != 0) {
			StringBuilder patchS = new StringBuilder();
			Iterator<MediaSource.Plugin> iterator = routing.plugins.iterator();
			while (iterator.hasNext()) {
				MediaSource.Plugin plugin = iterator.next();
				if (!plugin.routing.enabled)
					continue;
				// mark lets an empty transparent branch be undone together with the ", " just
				// appended, so no dangling comma is left.
				int mark = patchS.length();
				if (patchS.length() != 0)
					patchS.append(", ");
				if (plugin.scheme == null || plugin.scheme.length() == 0) {
					// Composite transparent filter 
					String newPatch = buildPatchList(editor, serviceType, plugin.routing, pluginXML);
					if (newPatch != null && newPatch.length() != 0)
						patchS.append(newPatch);
					else
						patchS.setLength(mark);
				} else
					patchS.append(buildPlugin(editor, serviceType, plugin, pluginXML));
			}
			// If every plugin is disabled, the result is "" rather than null, so patch='' is still
			// emitted.
			patchStr = patchS.toString();
		} else if (routing.patch != null)
			patchStr = routing.patch;
		return patchStr;
	}
	
	public MediaProxyBuilder(MediaSource mediaSource) {
		this.mediaSource = mediaSource;
	}
	
    /**
     * Trunks start disabled in the Trunk constructor, so only trunks that are explicitly enabled
     * appear. Plugin XML is gathered across all jacks into one buffer, which becomes the head of
     * the document.
     */
    public void buildFlowProxy(FlowProxyEditor editor) throws ParsecException {
    	StringBuilder pluginXML = new StringBuilder();
    	StringBuilder genericXML = new StringBuilder();
		Iterator<MediaSource.Trunk> trunkIter = mediaSource.getFeed().trunks.iterator();
		while (trunkIter.hasNext()) {
			MediaSource.Trunk trunk = trunkIter.next();
			if (!trunk.enabled)
				continue;
			String nameAttr = "";
			if (trunk.trunkName != null) {
				String trimmed = trunk.trunkName.trim();
				if (trimmed.length() != 0)
					nameAttr = " name='" + trimmed + "'";
			}
			String setupAttr = "";
			String addAttr = trunk.getSetupArgs();
			if (addAttr != null) {
				String trimmed = addAttr.trim();
				if (trimmed.length() != 0)
					setupAttr = " setup=' " + trimmed + " '";
			}
			genericXML.append("      <trunk" + nameAttr + setupAttr + ">\n");
			Iterator<MediaSource.Jack> jackIter = trunk.jacks.iterator();
			while (jackIter.hasNext()) {
				MediaSource.Jack jack = jackIter.next();
				if (!jack.routing.enabled)
					continue;
				nameAttr = "";
				if (jack.jackName != null) {
					String trimmed = jack.jackName.trim();
					if (trimmed.length() != 0)
						nameAttr = " name='" + trimmed + "'";
				}

				String patchAttr = "";
				// A jack with no plugins and a null patch, which is the Jack default, gets no
				// patch attribute.
				String patchList = buildPatchList(editor, jack.serviceType, jack.routing, pluginXML);
				if (patchList != null)
					patchAttr = " patch='" + patchList + "'";
				
				setupAttr = "";
				addAttr = jack.getSetupArgs();
				if (addAttr != null) {
					String trimmed = addAttr.trim();
					if (trimmed.length() != 0)
						setupAttr = " setup=' " + trimmed + " '";
				}
				genericXML.append("        <jack" + nameAttr + patchAttr + setupAttr + " />\n");
			}
			genericXML.append("      </trunk>\n");
		}
 		URI uri = mediaSource.getFeed().absoluteURI;
		String scheme = uri.getScheme();
		String feedXML;
		// A file URI is read through the FileReader driver, with a path setup argument plus the
		// feed's generic attributes. An imsp URI uses its authority as the pull address and gets
		// no objID or rpc attributes. Any other scheme throws.
		if (scheme == null || scheme.equals("file")) {
			String path = new File(uri).getPath();
			String setupArg = buildGenericAttributes(editor, "path:\""+path+"\"", mediaSource.getFeed());
			feedXML = "  <sourceDriver driverID='FileReader'>\n" +
		              "    <feed style='"+mediaSource.getFeed().scheme+"' name='#1' "+setupArg+">\n";
		} else if (scheme.equals("imsp")) {
			feedXML = "  <sourceDriver driverID='IDNServer'>\n" +
		              "    <feed style='"+mediaSource.getFeed().scheme+"' name='#1' " +
		              "setup='pullAddress:\""+uri.getAuthority()+"\"'>\n";
		} else
			throw new InternalParsecException("Invalid URI scheme"+scheme);
		String endXML = "    </feed>\n" +
		         		 "  </sourceDriver>\n";
		// Final layout: plugin filter drivers, a blank line, then the source driver with the feed
		// and its trunks, all inside dxcSetup. The index-0 inserts run in reverse of that order.
		genericXML.insert(0, feedXML);
		genericXML.append(endXML);
		if (pluginXML.length() != 0) {
			genericXML.insert(0, "\n\n");
			genericXML.insert(0, pluginXML.toString());
		}
		genericXML.insert(0, "<dxcSetup>\n");
		genericXML.append("</dxcSetup>");
	    editor.setXML(genericXML.toString());
    }
}
