/*
 * Renders a MediaSource feed into the XML text stored on a FlowGraph. writeFlowSystem walks the
 * enabled trunks and their enabled jacks, writing trunk and jack elements. buildPatchList resolves
 * each jack's patch list and, through buildPlugin, writes pluginDriver blocks into a separate
 * builder. buildGenericAttributes registers an element's agent and adapters with the graph and
 * returns objID, setup and rpc attributes. The result is a dxcSetup root holding the plugin
 * drivers first, then a FileReader or IDNServer source driver wrapping the feed.
 */
package jalmera.parsec.routes;

import jalmera.parsec.InternalParsecException;
import jalmera.parsec.ParsecException;
import jalmera.parsec.ParsecTools;

import java.io.File;
import java.net.URI;

public class SourceWriter implements FlowSystemWriter
{
	private MediaSource mediaSource;
	
	/**
	 * Takes an object number from the graph; when it is positive, registers the agent under it and
	 * creates a handler for each adapter. Adapters whose selector is a String are listed as
	 * selector:"s#N" joined by semicolons, e.g. play:"s#5";stop:"s#6". That list, pathArg and the
	 * element's setup args are concatenated into one setup attribute.
	 */
	private String buildGenericAttributes (
		FlowGraph flowGraph, String pathArg, MediaSource.Element element
	) {
	    String objectIDAttribute = "";
	    StringBuilder invokeHandlersBuilder = null;

	    LocalObjectAgent localObjectAgent = element.getObjectAgent();
	    if (localObjectAgent != null) {
	        int objectID = flowGraph.getNextObjectNum();
	        if (objectID > 0) { 
	            objectIDAttribute = " objID='" + objectID + "'";
	            flowGraph.addObjectGateway(objectID, localObjectAgent);
	        }

	        RPCInvokeAdapter[] invokeAdapters = localObjectAgent.rpcInvokeAdapterArray;
	        if (invokeAdapters != null && objectID > 0) {
	            for (int i = 0; i < invokeAdapters.length; i++) {
	                RPCInvokeAdapter invokeAdapter = invokeAdapters[i];
	                RPCInvokeHandler invokeHandler = flowGraph.createRPCInvokeHandler(
	                    objectID, invokeAdapter
	                );

	                // Every adapter gets a registered handler, even those left out of the setup
	                // text below.
	                flowGraph.addInvokeHandler(invokeAdapter, invokeHandler);

	                // Only adapters with string selectors go into the setup

	                if (invokeAdapter.selector instanceof String) {
	                    if (invokeHandlersBuilder == null)
	                        invokeHandlersBuilder = new StringBuilder();
	                    else {
	                        invokeHandlersBuilder.append(";");
	                    }
	                    invokeHandlersBuilder.append((String) invokeAdapter.selector);
	                    invokeHandlersBuilder.append(":\"");

	                    // Clears bits 0x8000 and 0x4000 of the listener ID, e.g. 0xc005 becomes 5.
	                    int ht = invokeHandler.lsnID & ~0xc000;
	                    invokeHandlersBuilder.append("s#" + ht);

	                    invokeHandlersBuilder.append("\"");
	                }
	            }
	        }
	    }
	    
		String setupArg = ParsecTools.concatSetupParam(
			ParsecTools.concatSetupParam(pathArg, element.getSetupArgs()),
	        invokeHandlersBuilder == null ? null : invokeHandlersBuilder.toString()
	    );

	    // The setup value gets one space of padding on each side inside the quotes.
	    String setupAttribute = setupArg == null ? "" : " setup=' " + setupArg + " '";
	    String rpcArg = ParsecTools.trimString(element.getRPCArg());
	    
	    return objectIDAttribute + setupAttribute
			+ (rpcArg == null ? "" : " rpc='" + rpcArg + "'");
	}
	
	/**
	 * Builds one pluginDriver block, puts it at the front of sb and returns its service name. The
	 * name number is taken before nested plugins are built. Those nested blocks are inserted
	 * first, so the outer block ends up ahead of them, and sibling plugins built later land ahead
	 * of earlier ones.
	 */
	private String buildPlugin (FlowGraph fg, MediaSource.Plugin plugin, StringBuilder sb) {
		String serviceName;
		String patchList;

		StringBuilder s = new StringBuilder();
		s.append(
			"  <pluginDriver"
			+  	" driverID='" + plugin.driverID + "'"
			+ ">\n"
		);
		s.append(
			"    <service"
			+	" scheme='" + plugin.scheme + "'"
			+		" name='" + (serviceName = ("P" + fg.getNextPluginServiceNum())) + "'"
			+		((patchList = buildPatchList(fg, plugin.routing, sb)) == null
				? "" 
				: (" patch='" + patchList + "'")
			)
			+		buildGenericAttributes(fg, null, plugin)
			+ " />\n"
		);

		s.append("  </pluginDriver>");

		// A blank line separates this block from the ones already in sb.
		if (sb.length() != 0)
			sb.insert(0, "\n\n");

		sb.insert(0, s.toString());

		return serviceName;
	}


	/**
	 * With nested plugins, returns their names joined by ", ". Plugins with a scheme become
	 * services, schemeless ones are flattened by recursion, and disabled ones are skipped. So
	 * plugin A with a scheme, followed by schemeless T holding B, gives A's service name then B's.
	 * If all are disabled the result is "", not null; without nested plugins the routing's own
	 * patch is returned, possibly null.
	 */
	private String buildPatchList (FlowGraph fg, MediaSource.Routing routing, StringBuilder sb) {
		String patchList = null;

		if (routing.plugins.size() != 0) {
			StringBuilder listString = new StringBuilder();
			for (MediaSource.Plugin plugin : routing.plugins) {
				if (plugin.routing.enabled == false)
					continue;

				if (!(plugin.scheme == null || plugin.scheme.length() == 0)) {
					String plugName = buildPlugin(fg, plugin, sb);
					if (listString.length() != 0)
						listString.append(", ");
					listString.append(plugName);
				}
				else {
					String pl = buildPatchList(fg, plugin.routing, sb);
					if (pl != null && pl.length() != 0) {
						if (listString.length() != 0)
							listString.append(", ");
						listString.append(pl);
					}
				}
			}
			patchList = listString.toString();
		}
		else {
			if (routing.patch != null)
				patchList = routing.patch;
		}

		return patchList;
	}

	public SourceWriter (MediaSource mediaSource) {
		this.mediaSource = mediaSource;
	}
	
	/**
	 * Trunk and jack text is built first and wrapped afterwards, so in the file branch the feed's
	 * buildGenericAttributes call runs after every plugin has taken its object number.
	 */
	public void writeFlowSystem (FlowGraph flowGraph) throws ParsecException {
		StringBuilder gsSB = new StringBuilder();
		StringBuilder plugBuilder = new StringBuilder();

		//
		// Build the trunk list
		//

		for (MediaSource.Trunk trunk : mediaSource.getFeed().trunks) {
			if (trunk.enabled == false)
				continue;

			String nameAttr = "";
			String trName;
			
			// A null or blank name gives no name attribute; any other name is trimmed.
			if (
				trunk.trunkName != null
				&&
				!((trName = trunk.trunkName.trim()).length() == 0)
			) {
				nameAttr = " name='" + trName + "'";
			}

			String setupAttr = "";
			String setupArgs = trunk.getSetupArgs();

			if (setupArgs != null && !((setupArgs = setupArgs.trim()).length() == 0))
				setupAttr = " setup=' " + setupArgs +  " '";

			gsSB.append("      <trunk" + nameAttr + setupAttr + ">\n");

			for (MediaSource.Jack jack : trunk.jacks) {
				if (jack.routing.enabled == false)
					continue;

				String jackNameAttr = "";
				String jName;
				
				if (
					jack.jackName != null
					&&
					!((jName = jack.jackName.trim()).length() == 0)
				) {
					jackNameAttr = " name='" + jName + "'";
				}

				// May add pluginDriver blocks to plugBuilder as a side effect; a null patch omits
				// the attribute, while an empty one writes patch=''.
				String patch = buildPatchList(flowGraph, jack.routing, plugBuilder);
				String patchAttr = (patch == null ? "" : " patch='" + patch + "'");

				String jackSetupArgAttr = "";
				String setupArgs1 = jack.getSetupArgs();

				if (setupArgs1 != null && !((setupArgs1 = setupArgs1.trim()).length() == 0))
					jackSetupArgAttr = " setup=' " + setupArgs1 + " '";

				gsSB.append(
					"        <jack" + jackNameAttr + patchAttr + jackSetupArgAttr + " />\n"
				);
			}

			gsSB.append("      </trunk>\n");
		}

		String prefix;
		String suffix;

		URI absoluteURI = mediaSource.getFeed().absoluteURI;
		String sch = absoluteURI.getScheme();

		// Any scheme other than file or imsp throws. imsp feeds skip buildGenericAttributes, so
		// their agent, setup args and rpc argument are not written.
		if (sch != null && !sch.equals("file")) {
			if (sch.equals("imsp")) {
				prefix = (
					"  <sourceDriver driverID='IDNServer'>\n"
					+ "    <feed scheme='" + mediaSource.getFeed().scheme + "'"
					+        	" name='#1'"
					+ 			" setup='" + "pullAddress:\"" + absoluteURI.getAuthority() + "\"'>\n"
				);
			}
			else {
				throw new InternalParsecException ("Invalid URI scheme" + sch);
			}
		}
		else {
			// The file URI is turned back into a platform path and quoted into the setup argument.
			String pathArg = "path:\""
				+ (new File(absoluteURI)).getPath() + "\"";

			prefix = (
				"  <sourceDriver driverID='FileReader'>\n"
				+ "    <feed scheme='" + mediaSource.getFeed().scheme + "'"
				+        	" name='#1'"
				+ 			" " + buildGenericAttributes(flowGraph, pathArg, mediaSource.getFeed()) + ">\n"
			);
		}

		suffix = (
			"    </feed>\n"
			+ "  </sourceDriver>\n"
		);

		// Final order: the dxcSetup root, the plugin driver blocks, a blank line, then the source
		// driver with its trunks.
		gsSB.insert(0, prefix);
		gsSB.append(suffix);

		if (plugBuilder.length() != 0) {
			gsSB.insert(0, "\n\n");
			gsSB.insert(0, plugBuilder.toString());
		}

		gsSB.insert(0, "<dxcSetup>\n");
		gsSB.append("</dxcSetup>");

		flowGraph.setXML(gsSB.toString());
	}
}
