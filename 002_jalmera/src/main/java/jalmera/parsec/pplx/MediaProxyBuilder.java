/*
 * Turns a MediaSource's trunks, jacks and plugin routing into one dxcSetup XML document and hands
 * it to a FlowProxyEditor. buildFlowProxy walks the enabled trunks and jacks and writes trunk and
 * jack elements inside a sourceDriver and feed pair chosen by the feed URI scheme. buildPatchList
 * flattens each jack's routing into a comma-separated patch list. Plugins that have a style also
 * get a filterDriver element, which buildPlugin prepends into a chainXML buffer shared across the
 * whole walk. In the finished document all filter drivers come before the source driver.
 */
package jalmera.parsec.pplx;

import jalmera.parsec.InternalParsecException;
import jalmera.parsec.MediaSource;
import jalmera.parsec.ParsecException;
import jalmera.parsec.ParsecTools;
import jalmera.parsec.config.ConfigXMLWriter;
import jalmera.parsec.config.PluginStyle;
import jalmera.parsec.routes.FlowProxyBuilder;
import jalmera.parsec.routes.FlowProxyEditor;
import jalmera.parsec.routes.LocalObjectAgent;

import java.util.Iterator;

public class MediaProxyBuilder implements FlowProxyBuilder
{
private MediaSource mediaSource;

/**
 * Builds the objID, setup and rpc attributes shared by feeds and plugins. An object number is
 * requested only when the element has an object agent, and objID is written only if that number is
 * positive. The agent's setup text is then appended after the caller's and the element's setup
 * arguments.
 */
private String buildGenericAttributes(FlowProxyEditor proxyEditor,
                                      String srcSetup,
                                      MediaSource.Element element)
{
int objNum = 0;
String xObj = "", xSetup = "";
LocalObjectAgent objAgent = element.getObjectAgent();

if(objAgent != null)
    objNum = proxyEditor.getNextObjectNum();

if(objNum > 0)
    {
    xObj = " objID='" + objNum + "'";
    xSetup = proxyEditor.addObjectAgent(objNum, objAgent);
    }

srcSetup = ParsecTools.concatSetupParam(srcSetup, element.getSetupArgs());
srcSetup = ParsecTools.concatSetupParam(srcSetup, xSetup);
// A null combined setup leaves the attribute out; otherwise the value is padded with a space on
// each side, as trunk and jack setup attributes are.
String xSetup2 = (srcSetup == null) ? "" : " setup=' " + srcSetup + " '";

java.lang.String rpcArg = ParsecTools.trimString(element.getRPCArg());
String xRPC = (rpcArg == null) ? "" : " rpc='" + rpcArg + "'";

return(xObj + xSetup2 + xRPC);
}

/**
 * Emits one filterDriver element for a styled plugin and returns its name for the caller's patch
 * list. The plugin's own routing is flattened first, so nested filters are inserted into chainXML
 * before this element is inserted ahead of them. As a result a filter precedes the filters it
 * patches to, while a later sibling lands before an earlier one.
 */
private String buildPlugin(FlowProxyEditor proxyEditor,
                           int serviceType,
                           MediaSource.Plugin plugin,
                           StringBuilder chainXML)
{
StringBuilder builder = new StringBuilder();
// A null name becomes empty, so the service gets name='' and an empty entry goes into the parent's
// patch list.
java.lang.String pluginName = (plugin.pluginName == null) ? "" : plugin.pluginName;

PluginStyle pstyle = new PluginStyle(plugin.style);
java.lang.String xDriver = " driverID='" + pstyle.getDriverID() + "'";
java.lang.String xStyle = " style='" + pstyle.getStyle() + "'";

java.lang.String filterSetup = buildGenericAttributes(proxyEditor, null, plugin);

builder.append("  <filterDriver" + xDriver + xStyle + filterSetup + ">\n");


// The service style is the text for the jack's service type, passed down unchanged through every
// nesting level.
java.lang.String xVerify = " style='" + ParsecTools.getServiceTypeText(serviceType) + "'";
java.lang.String xName = " name='" + pluginName + "'";
java.lang.String xPatch = "";

java.lang.String patchList = buildPatchList(proxyEditor, serviceType, plugin.routing, chainXML);

if(patchList != null)
    xPatch = " patch='" + patchList + "'";

builder.append("    <service" + xVerify + xName + xPatch + " />\n");

builder.append("  </filterDriver>");

// A blank line separates this element from filters already in the buffer; none is added before the
// first one.
if(chainXML.length() != 0)
    chainXML.insert(0, "\n\n");

chainXML.insert(0, builder.toString());

return(pluginName);
}

/**
 * Flattens a routing into the text of a patch attribute. With child plugins, each enabled one
 * contributes either its name (a styled plugin, also emitted by buildPlugin) or, when it has no
 * style, the recursively flattened list of its own routing, all joined by ", ". Without children
 * the routing's own patch is returned, possibly null. For example, PPLXReader turns patch='a, b'
 * into two style-less plugins with patches a and b, which flatten back to "a, b".
 */
private java.lang.String buildPatchList(FlowProxyEditor proxyEditor,
                                        int serviceType,
                                        MediaSource.Routing routing,
                                        StringBuilder chainXML)
{
String patch = null;

if(routing.plugins.size() != 0)
    {
    StringBuilder pstring = new StringBuilder();

    for(Iterator<MediaSource.Plugin> iter = routing.plugins.iterator(); iter.hasNext(); )
        {
        MediaSource.Plugin plugin = iter.next();

        if(!plugin.routing.enabled)
            continue;


        if(plugin.style == null || plugin.style.length() == 0)
            {
            String sub = buildPatchList(proxyEditor, serviceType, plugin.routing, chainXML);

            // A null or empty sub-list adds nothing, so no stray separator is written.
            if(sub != null && sub.length() != 0)
                {
                if(pstring.length() != 0)
                    pstring.append(", ");
                pstring.append(sub);
                }
            }
        else
            {
            java.lang.String pname = buildPlugin(proxyEditor, serviceType, plugin, chainXML);
            if(pstring.length() != 0)
                pstring.append(", ");
            pstring.append(pname);
            }
        }

    // If every child is disabled this is an empty string, not null, so callers still write
    // patch=''.
    patch = pstring.toString();
    }
else if(routing.patch != null)
    patch = routing.patch;

return(patch);
}

/////////////////////////////////////////////////////////////////////////////

public MediaProxyBuilder(MediaSource mediaSource)
{
this.mediaSource = mediaSource;
}

/**
 * Needs the feed's absolute URI and trunk list; disabled trunks and jacks are left out entirely.
 * Trunk and jack XML is collected first and then wrapped in the scheme's head and tail. The filter
 * chain and the dxcSetup root are put in front, and setXML receives the whole text once.
 */
@Override
public void buildFlowProxy(FlowProxyEditor proxyEditor)
throws ParsecException
{
StringBuilder chainXML = new StringBuilder();
StringBuilder proxyXML = new StringBuilder();

for(Iterator<MediaSource.Trunk> iter = mediaSource.getFeed().trunks.iterator(); iter.hasNext(); )
    {
    MediaSource.Trunk trunk = iter.next();

    if(!trunk.enabled)
        continue;

    java.lang.String trunkName = trunk.trunkName;
    java.lang.String xName = "";

    if(trunkName != null)
        {
        trunkName = trunkName.trim();

        // A name that is blank after trimming leaves the name attribute out.
        if(trunkName.length() != 0)
            xName = " name='" + trunkName + "'";
        }

    String srcSetup = trunk.getSetupArgs();
    String xSetup = "";
    if(srcSetup != null)
        {
        srcSetup = srcSetup.trim();

        if(srcSetup.length() != 0)
            xSetup = " setup=' " + srcSetup + " '";
        }

    proxyXML.append("      <trunk" + xName + xSetup + ">\n");

    for(Iterator<MediaSource.Jack> jiter = trunk.jacks.iterator(); jiter.hasNext(); )
        {
        MediaSource.Jack jack = jiter.next();

        if(!jack.routing.enabled)
            continue;

        java.lang.String jackName = jack.jackName;
        java.lang.String xJackName = "";

        if(jackName != null)
            {
            jackName = jackName.trim();

            if(jackName.length() != 0)
                {
                xJackName = " name='" + jackName + "'";
                }
            }

        java.lang.String xJackPatch = "";
        // Computing the patch list also adds this jack's filter elements to chainXML.
        java.lang.String patchList = buildPatchList(proxyEditor, jack.serviceType, jack.routing, chainXML);

        if(patchList != null)
            {
            xJackPatch = " patch='" + patchList + "'";
            }

        java.lang.String jackSetup = "";
        java.lang.String jackSetupArgs = jack.getSetupArgs();

        if(jackSetupArgs != null)
            {
            jackSetupArgs = jackSetupArgs.trim();

            if(jackSetupArgs.length() != 0)
                jackSetup = " setup=' " + jackSetupArgs + " '";
            }

        proxyXML.append("        <jack" + xJackName + xJackPatch + jackSetup + " />\n");
        }

    proxyXML.append("      </trunk>\n");
    }

java.net.URI uri = mediaSource.getFeed().absoluteURI;
java.lang.String xmlHead, xmlTail, scheme = uri.getScheme();

if(scheme == null || scheme.equals("file"))
    {
    // The path comes from the file URI, is escaped for an attribute, quoted as path:"…", and then
    // combined with the feed's own setup arguments and object agent.
    java.lang.String fileSetup =  "path:\"" + ConfigXMLWriter.escapeAttribute((new java.io.File(uri)).getPath()) + "\"";
    java.lang.String xFlow = buildGenericAttributes(proxyEditor, fileSetup, mediaSource.getFeed());

    xmlHead = "  <sourceDriver driverID='FileReader'>\n"
               + "    <feed style='" + mediaSource.getFeed().style + "' name='#1' " + xFlow + ">\n";

    xmlTail = "    </feed>\n"
               + "  </sourceDriver>\n";
    }
else if(scheme.equals("imsp"))
    {
    xmlHead = "  <sourceDriver driverID='IDNServer'>\n"
               + "    <feed style='" + mediaSource.getFeed().style + "' name='#1' "
               + "setup='pullAddress:\"" + uri.getAuthority() + "\"'>\n";

    xmlTail = "    </feed>\n"
               + "  </sourceDriver>\n";
    }
else
    {
    throw new InternalParsecException("Invalid URI scheme" + scheme);
    }

proxyXML.insert(0, xmlHead);
proxyXML.append(xmlTail);

// Filters go before the source driver, with a blank line between them.
if(chainXML.length() != 0)
    {
    proxyXML.insert(0, "\n\n");
    proxyXML.insert(0, chainXML.toString());
    }



// The root tag is inserted last so that it ends up ahead of the filter chain.
proxyXML.insert(0, "<dxcSetup>\n");
proxyXML.append("</dxcSetup>");

proxyEditor.setXML(proxyXML.toString());

return;
}

}
