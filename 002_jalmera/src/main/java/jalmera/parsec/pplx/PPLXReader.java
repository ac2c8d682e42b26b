/*
 * Reads a pplx list file into a list of MediaSource objects. readFrom loads the text, parses it
 * into a DOM and descends through pplx, entry, source, trunk and jack elements, with copy and
 * plugin elements nesting recursively under jacks and under each other. Each level checks its
 * attributes, creates its model object and then walks its children. Any unknown attribute,
 * unexpected element or non-blank text throws a ParsecException, so a reader is returned only for
 * a file that loads completely. Sources are read back in file order through getMediaIterator.
 */
package jalmera.parsec.pplx;

import jalmera.parsec.GenericParsecException;
import jalmera.parsec.MediaSource;
import jalmera.parsec.ParsecException;
import jalmera.parsec.ParsecTools;

public class PPLXReader
{
private java.io.File pplxFilePath; // For resolving relative paths
private java.util.ArrayList<MediaSource> mediaList;

/**
 * Only readFrom creates instances, so pplxFilePath is set before any source URI is resolved.
 */
private PPLXReader()
{
mediaList = new java.util.ArrayList<MediaSource>();
}

/////////////////////////////////////////////////////////////////////////////

private void dumpNode(int level,
                      org.w3c.dom.Node node)
{
// Debug dump: one line per node, indented two spaces per level, showing the numeric DOM node type
// and the node name, with children printed recursively.
StringBuilder pad = new StringBuilder();
for(int i = 0; i < level; ++i) pad.append("  ");
java.lang.String pstring = pad.toString();

System.out.println(pstring + node.getNodeType() + "  " + node.getNodeName());

if(node.hasChildNodes() == false)
    return;

level++;

for(org.w3c.dom.Node n = node.getFirstChild(); n != null; n = n.getNextSibling())
    dumpNode(level, n);

return;
}

/////////////////////////////////////////////////////////////////////////////
/////////////////////////////////////////////////////////////////////////////

private String readPatch(java.lang.String patch,
                         MediaSource.Routing routing)
throws ParsecException
{
// Returns the patch to store on the routing, or null once the patch has been turned into plugins;
// a missing attribute stays null. Callers build the children first, so any patch entries created
// here are inserted ahead of existing child plugins.
if(patch == null)
    return(null);

patch = patch.trim();

if(patch.length() == 0)
    {
    // Legal attribute for pure DSP patch
    // However can't mix with a plugin
    if(routing.plugins.size() == 0)
        return(patch);

    return(null);
    }

// The -1 limit keeps empty pieces, so "a,,b," yields four entries; the empty ones are skipped
// below.
String[] patches = patch.split(",", -1);

for(int i = 0; i < patches.length; ++i)
    patches[i] = patches[i].trim();

// A single entry on a routing without children is kept as a plain patch, so patch=' x ' stores
// "x".
if(patches.length == 1 && routing.plugins.size() == 0)
    return(patches[0]);

// Walking backwards and inserting each entry at index 0 keeps the written order: "a, b" on a
// routing with child C ends as [a, b, C]. Each entry becomes a style-less plugin, which
// MediaProxyBuilder flattens back into the patch list.
for(int i = patches.length - 1; i >= 0; --i)
    {
    if(patches[i].length() == 0)
        continue;

    MediaSource.Plugin plugin = new MediaSource.Plugin();
    routing.plugins.add(0, plugin);
    plugin.routing.patch = patches[i];
    }

return(null);
}

/////////////////////////////////////////////////////////////////////////////

private void buildRouting(org.w3c.dom.Node docElem,
                          MediaSource.Routing routing)
throws ParsecException
{
// Only copy and plugin children are accepted, built in document order. Text that is blank after
// trimming is ignored, and any other node is a schema error.
for(org.w3c.dom.Node n = docElem.getFirstChild(); n != null; n = n.getNextSibling())
    {
    if(n.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE
       && n.getNodeName().equals("copy") == true)
        {
        buildCopy(n, routing);
        }
    else if(n.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE
       && n.getNodeName().equals("plugin") == true)
        {
        buildPlugin(n, routing);
        }
    else if(n.getNodeType() != org.w3c.dom.Node.TEXT_NODE)
        {
        throw new ParsecException("Invalid schema");
        }
    else
        {
        java.lang.String val = n.getNodeValue();

        if(val != null && val.trim().length() != 0)
            throw new ParsecException("Invalid schema");
        }
    }

return;
}

/////////////////////////////////////////////////////////////////////////////
/////////////////////////////////////////////////////////////////////////////

private void buildCopy(org.w3c.dom.Node docElem,
                       MediaSource.Routing routing)
throws ParsecException
{
// A copy becomes a Plugin without a style, which MediaProxyBuilder treats as a pass-through whose
// own routing is merged into the parent's patch list. Its children are built before readPatch
// runs, so that patch entries can be prepended to them.
java.lang.String patch = null;
boolean enabled = true;

java.lang.String a_name;
org.w3c.dom.NamedNodeMap nodeMap = docElem.getAttributes();
// Attribute names must match exactly. enabled stays true unless it is present with a value other
// than exactly "true", so "True" or "yes" disables.
int i, limit = (nodeMap == null ? 0 : nodeMap.getLength());

for(i = 0; i < limit; ++i)
    {
    org.w3c.dom.Node qatr = nodeMap.item(i);
    a_name = qatr.getNodeName();

    if(a_name.equals("patch"))
        patch = qatr.getNodeValue();
    else if(a_name.equals("enabled"))
        enabled = qatr.getNodeValue().equals("true");
    else
        throw new ParsecException("Invalid attribute: " + a_name);
    }

MediaSource.Plugin plugin = new MediaSource.Plugin();
routing.plugins.add(plugin);
plugin.routing.enabled = enabled;

buildRouting(docElem, plugin.routing);

plugin.routing.patch = readPatch(patch, plugin.routing);

return;
}

private void buildPlugin(org.w3c.dom.Node docElem,
                         MediaSource.Routing routing)
throws ParsecException
{
java.lang.String style = null;
java.lang.String patch = null;
boolean enabled = true;
java.lang.String rpc = null;

java.lang.String a_name;
org.w3c.dom.NamedNodeMap nodeMap = docElem.getAttributes();
int i, limit = (nodeMap == null ? 0 : nodeMap.getLength());

for(i = 0; i < limit; ++i)
    {
    org.w3c.dom.Node qatr = nodeMap.item(i);
    a_name = qatr.getNodeName();

    if(a_name.equals("style"))
        style = qatr.getNodeValue();
    else if(a_name.equals("patch"))
        patch = qatr.getNodeValue();
    else if(a_name.equals("enabled"))
        enabled = qatr.getNodeValue().equals("true");
    else if(a_name.equals("rpc"))
        rpc = qatr.getNodeValue();
    else
        throw new ParsecException("Invalid attribute: " + a_name);
    }

// A plugin must carry a style attribute; an empty style still passes here and is then handled like
// a copy by MediaProxyBuilder.
if(style == null)
    throw new ParsecException("style");

MediaSource.Plugin plugin = new MediaSource.Plugin(rpc);
routing.plugins.add(plugin);
plugin.style = style;
plugin.routing.enabled = enabled;

buildRouting(docElem, plugin.routing);

// readPatch runs after buildRouting, as in buildCopy, so patch entries come before nested plugins.
plugin.routing.patch = readPatch(patch, plugin.routing);

return;
}

/////////////////////////////////////////////////////////////////////////////
/////////////////////////////////////////////////////////////////////////////

private void buildJack(org.w3c.dom.Node docElem,
                       MediaSource.Trunk trunk)
throws ParsecException
{
// A jack accepts name, setup, enabled and patch, and may contain copy and plugin children.
java.lang.String name = null;
java.lang.String setup = null;
boolean enabled = true;
java.lang.String patch = null;

java.lang.String a_name;
org.w3c.dom.NamedNodeMap nodeMap = docElem.getAttributes();
int i, limit = (nodeMap == null ? 0 : nodeMap.getLength());

for(i = 0; i < limit; ++i)
    {
    org.w3c.dom.Node qatr = nodeMap.item(i);
    a_name = qatr.getNodeName();

    if(a_name.equals("name"))
        name = qatr.getNodeValue();
    else if(a_name.equals("setup"))
        setup = qatr.getNodeValue();
    else if(a_name.equals("enabled"))
        enabled = qatr.getNodeValue().equals("true");
    else if(a_name.equals("patch"))
        patch = qatr.getNodeValue();
    else
        throw new ParsecException("Invalid attribute: " + a_name);
    }

// The raw, untrimmed name and setup are passed to addJack; MediaProxyBuilder trims them when
// writing XML.
MediaSource.Jack jack = trunk.addJack(name, setup);
jack.routing.enabled = enabled;

buildRouting(docElem, jack.routing);

jack.routing.patch = readPatch(patch, jack.routing);

return;
}

private void buildTrunk(org.w3c.dom.Node docElem,
                        MediaSource mediaFile)
throws ParsecException
{
// A trunk accepts name, setup, enabled and layout; layout is stored as given.
java.lang.String name = null;
java.lang.String setup = null;
boolean enabled = true;
java.lang.String layout = null;

java.lang.String a_name;
org.w3c.dom.NamedNodeMap nodeMap = docElem.getAttributes();
int i, limit = (nodeMap == null ? 0 : nodeMap.getLength());

for(i = 0; i < limit; ++i)
    {
    org.w3c.dom.Node qatr = nodeMap.item(i);
    a_name = qatr.getNodeName();

    if(a_name.equals("name"))
        name = qatr.getNodeValue();
    else if(a_name.equals("setup"))
        setup = qatr.getNodeValue();
    else if(a_name.equals("enabled"))
        enabled = qatr.getNodeValue().equals("true");
    else if(a_name.equals("layout"))
        layout = qatr.getNodeValue();
    else
        throw new ParsecException("Invalid attribute: " + a_name);
    }

MediaSource.Trunk trunk = mediaFile.getFeed().addTrunk(name, setup);
trunk.enabled = enabled;
trunk.layout = layout;

// A trunk may contain only jack elements, built in document order.
for(org.w3c.dom.Node n = docElem.getFirstChild(); n != null; n = n.getNextSibling())
    {
    if(n.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE
       && n.getNodeName().equals("jack") == true)
        {
        buildJack(n, trunk);
        }
    else if(n.getNodeType() != org.w3c.dom.Node.TEXT_NODE)
        {
        throw new ParsecException("Invalid schema");
        }
    else
        {
        java.lang.String val = n.getNodeValue();

        if(val != null && val.trim().length() != 0)
            throw new ParsecException("Invalid schema");
        }
    }

return;
}

/////////////////////////////////////////////////////////////////////////////
/////////////////////////////////////////////////////////////////////////////

private MediaSource buildSource(org.w3c.dom.Node docElem)
throws ParsecException
{
java.net.URI absoluteURI;
java.lang.String uri = null;

java.lang.String a_name;
org.w3c.dom.NamedNodeMap nodeMap = docElem.getAttributes();
int i, limit = (nodeMap == null ? 0 : nodeMap.getLength());

for(i = 0; i < limit; ++i)
    {
    org.w3c.dom.Node qatr = nodeMap.item(i);
    a_name = qatr.getNodeName();

    if(a_name.equals("uri"))
        {
        uri = qatr.getNodeValue();
        }
    else
        {
        throw new ParsecException("Invalid attribute: " + a_name);
        }
    }

// uri is the only attribute allowed on source, and it is required.
if(uri == null)
    throw new ParsecException("No URI");

java.net.URI uriObj;

try
    {
    uriObj = new java.net.URI(uri);
    // Opaque URIs, which have a scheme but no slash after the colon, are rejected. This throw is
    // not caught by the handler below, which only wraps syntax errors.
    if(uriObj.isOpaque())
        throw new GenericParsecException("URI syntax error: " + uri);
    }
catch(java.net.URISyntaxException xse)
    {
    GenericParsecException gpe = new GenericParsecException("URI syntax error: " + uri);
    gpe.setDetails(ParsecTools.getTraceDetails(xse));
    throw gpe;
    }

// A relative reference resolves against the pplx file's own URI, replacing its last segment: with
// the list at /media/list.pplx, clips/a.wav becomes file:/media/clips/a.wav. normalize also
// removes . and .. segments.
if(uriObj.isAbsolute() == true)
    absoluteURI = uriObj.normalize();
else
    absoluteURI = pplxFilePath.toURI().resolve(uriObj).normalize();

java.lang.String scheme = absoluteURI.getScheme();

if(scheme == null)
    {
    throw new GenericParsecException("No scheme on absolute URI" + uri);
    }
else if(scheme.equals("file"))
    {
    if(absoluteURI.getAuthority() != null)
        throw new GenericParsecException("URI syntax error: " + uri);
    java.io.File file = new java.io.File(absoluteURI.getPath());

    if(!file.exists() || !file.canRead())
        {
        StringBuilder hint = new StringBuilder();
        hint.append("Absolute path: \n");
        hint.append(file.getAbsolutePath());
        GenericParsecException gpe = new GenericParsecException("Media file access error: " + file.getName());
        gpe.setHints(hint.toString());
        throw gpe;
        }
    }

// originalPathFlag is set on every source read from a list. absolutePathFlag records whether the
// URI as written was absolute, not the resolved one.
MediaSource mediaFile = new MediaSource(absoluteURI);
mediaFile.getFeed().originalPathFlag = true;
mediaFile.getFeed().absolutePathFlag = uriObj.isAbsolute();

for(org.w3c.dom.Node n = docElem.getFirstChild(); n != null; n = n.getNextSibling())
    {
    if(n.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE
       && n.getNodeName().equals("trunk") == true)
        {
        buildTrunk(n, mediaFile);
        }
    else if(n.getNodeType() != org.w3c.dom.Node.TEXT_NODE)
        {
        throw new ParsecException("Invalid schema");
        }
    else
        {
        java.lang.String val = n.getNodeValue();

        if(val != null && val.trim().length() != 0)
            throw new ParsecException("Invalid schema");
        }
    }

return(mediaFile);
}

private void buildEntry(org.w3c.dom.Node docElem)
throws ParsecException
{
// An entry may hold at most one source. An entry with none is skipped without error, so the list
// can be shorter than the number of entries.
MediaSource mediaFile = null;

for(org.w3c.dom.Node n = docElem.getFirstChild(); n != null; n = n.getNextSibling())
    {
    if(n.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE
       && n.getNodeName().equals("source") == true)
        {
        if(mediaFile != null)
            throw new ParsecException("Duplicate source element");

        mediaFile = buildSource(n);
        }
    else if(n.getNodeType() != org.w3c.dom.Node.TEXT_NODE)
        {
        throw new ParsecException("Invalid schema");
        }
    else
        {
        java.lang.String val = n.getNodeValue();

        if(val != null && val.trim().length() != 0)
            throw new ParsecException("Invalid schema");
        }
    }

if(mediaFile != null)
    mediaList.add(mediaFile);

return;
}

private void buildMediaList(org.w3c.dom.Node docElem)
throws ParsecException
{
// Entries are handled in document order and each adds at most one source, so the iterator yields
// sources in file order.
for(org.w3c.dom.Node n = docElem.getFirstChild(); n != null; n = n.getNextSibling())
    {
    if(n.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE
       && n.getNodeName().equals("entry") == true)
        {
        buildEntry(n);
        }
    else if(n.getNodeType() != org.w3c.dom.Node.TEXT_NODE)
        {
        throw new ParsecException("Invalid schema");
        }
    else
        {
        java.lang.String val = n.getNodeValue();

        if(val != null && val.trim().length() != 0)
            throw new ParsecException("Invalid schema");
        }
    }

return;
}

/////////////////////////////////////////////////////////////////////////////
/////////////////////////////////////////////////////////////////////////////

private org.w3c.dom.Document parseDoc(java.lang.String xml)
throws javax.xml.parsers.ParserConfigurationException,
       org.xml.sax.SAXException,
       java.io.IOException
{
javax.xml.parsers.DocumentBuilder docBuilder;
javax.xml.parsers.DocumentBuilderFactory docBuilderFactory;

docBuilderFactory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
// Turns on the parser's secure-processing limits before any builder is created from this factory.
docBuilderFactory.setFeature(javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING, true);

// Comments are dropped while parsing, so the walks above, which reject any non-text node, still
// accept files that contain comments.
docBuilderFactory.setIgnoringComments(true);
docBuilderFactory.setIgnoringElementContentWhitespace(true);

docBuilder = docBuilderFactory.newDocumentBuilder();
org.w3c.dom.Document document = docBuilder.parse(new org.xml.sax.InputSource(new java.io.StringReader(xml)));

// normalize merges adjacent text nodes, so each run of text between elements is checked as a
// single node.
document.getDocumentElement().normalize();

return(document);
}

/////////////////////////////////////////////////////////////////////////////

public java.util.Iterator<MediaSource> getMediaIterator()
{
// Iterates the reader's own list, which readFrom has finished filling before it returns the
// reader.
return(mediaList.iterator());
}

/////////////////////////////////////////////////////////////////////////////

public static PPLXReader readFrom(java.io.File path)
throws ParsecException
{
PPLXReader pplx = new PPLXReader();
pplx.pplxFilePath = path; // For resolving relative paths

try
{
// A null path, or a file that is empty or only whitespace, gives a reader with no sources instead
// of an error.
if(path != null)
    {
    // Files.readString decodes the file as UTF-8; bytes that cannot be decoded raise an
    // IOException, which is wrapped below.
    java.lang.String xml = java.nio.file.Files.readString(path.toPath());

    if(xml != null)
        {
        xml = xml.trim();

        if(xml.length() != 0)
            {
            // This plain text check runs before parsing, so a well-formed file that opens with an
            // XML declaration or a comment is still rejected.
            if(xml.startsWith("<pplx") == false
               || xml.endsWith("</pplx>") == false)
                {
                throw new ParsecException("Invalid XML, root schema: <pplx>...</pplx>");
                }

            org.w3c.dom.Document document = pplx.parseDoc(xml);
            org.w3c.dom.Element elem = document.getDocumentElement();

            if(elem.getNodeName().equals("pplx") == false)
                throw new ParsecException("Invalid XML, root element: " + elem.getNodeName());

            pplx.buildMediaList(elem);
            }
        }
    }
}
catch(javax.xml.parsers.ParserConfigurationException
      | org.xml.sax.SAXException
      | java.io.IOException exc)
    {
    // Parser, configuration and I/O failures become a GenericParsecException that keeps the
    // original exception as its cause.
    ParsecException pe = new GenericParsecException(exc.getMessage());
    pe.initCause(exc);
    throw pe;
    }

return(pplx);
}

}
