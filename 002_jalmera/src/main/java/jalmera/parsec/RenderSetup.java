/*
 * Holds the sink setup XML and derives from it a list of named services with numeric types.
 * setSinkSetup checks the root text, copies out the body, parses the XML, walks it against a fixed
 * tree of allowed element names and collects every service element. State is committed and
 * listeners are told only when all these steps succeed. getPatchOptions then filters the collected
 * services by type, and buildFlowProxy hands the raw XML to a FlowProxyEditor.
 */
package jalmera.parsec;

import jalmera.parsec.routes.FlowProxyBuilder;
import jalmera.parsec.routes.FlowProxyEditor;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import javax.swing.event.EventListenerList;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class RenderSetup implements FlowProxyBuilder {

    /**
     * One node of the allowed-structure tree: the element name and the children it may contain. A
     * null child list means the element may hold only blank text.
     */
    private static class NodeCheck {

        String name;
        NodeCheck[] childChecks;

        NodeCheck(String name, NodeCheck[] childChecks) {
            this.name = name;
            this.childChecks = childChecks;
        }
    }

    /**
     * A service name plus the type from ParsecTools.getServiceTypeInt; a negative type matches
     * every request in getPatchOptions.
     */
    private static class Service {

        String name;
        int type;

        Service(String name, int type) {
            this.name = name;
            this.type = type;
        }
    }

    private EventListenerList renderOptionsListenerList = new EventListenerList();

    /**
     * EventListenerList stores class/listener pairs in one flat array, so the loop steps by two
     * and walks backwards, calling the most recently added listener first.
     */
    private void fireRenderOptionsChanged(RenderOptionsEvent event) {
        Object[] listeners = renderOptionsListenerList.getListenerList();
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == RenderOptionsListener.class) {
                ((RenderOptionsListener) listeners[i + 1]).renderOptionsChanged(event);
            }
        }
    }

    /**
     * Prints the node tree to standard output with two spaces of indent per level, each line
     * giving the node type and name.
     */
    private void dumpNode(int level, Node n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < level; i++) {
            sb.append("  ");
        }
        String dumpStr = sb.toString();
        System.out.println(dumpStr + n.getNodeType() + "  " + n.getNodeName());
        if (n.hasChildNodes()) {
            Node n2 = n.getFirstChild();
            while (n2 != null) {
                dumpNode(level + 1, n2);
                n2 = n2.getNextSibling();
            }
        }
    }

    /**
     * Recursive check-and-collect step: if n is a service element it records a Service, then
     * validates each child against ncParent and recurses into allowed element children.
     */
    private void processDoc(NodeCheck ncParent, Node n, ArrayList<Service> serviceList) throws ParsecException {
        if (n.getNodeName().equals("service")) {
            NamedNodeMap attrs = n.getAttributes();
            Node nodeName = null, nodeScheme = null, nodeSetupArg = null;
            String vName = null, vScheme = null, vSetupArg = null;
            nodeName = attrs != null ? attrs.getNamedItem("name") : null;
            vName = nodeName != null ? nodeName.getNodeValue() : null;
            nodeScheme = attrs != null ? attrs.getNamedItem("scheme") : null;
            vScheme = nodeScheme != null ? nodeScheme.getNodeValue() : null;
            nodeSetupArg = attrs != null ? attrs.getNamedItem("setup") : null;
            vSetupArg = nodeSetupArg != null ? nodeSetupArg.getNodeValue() : null;
            // Service elements without a name attribute are skipped rather than rejected.
            if (vName != null) {
                String schemeName = ParsecTools.trimString(vScheme);
                if (schemeName != null) {
                    // Only the part before the first colon names the type, so a scheme "x : y" is
                    // reduced to "x".
                    int schemeNameSepIndex = schemeName.indexOf(':');
                    if (schemeNameSepIndex >= 0) {
                        schemeName = ParsecTools.trimString(schemeName.substring(0, schemeNameSepIndex));
                    }
                }
                int sType = ParsecTools.getServiceTypeInt(schemeName);
                Service service = new Service(vName, sType);
                serviceList.add(service);
            }
        }
        Node n2 = n.getFirstChild(), nTemp;
        while (n2 != null) {
            // The next sibling is saved first because removeChild below detaches n2, which would
            // end the walk.
            nTemp = n2.getNextSibling();
            // Children that are not elements, and any element under a node that allows no
            // children, land here. Only blank text passes and is removed from the DOM; anything
            // else fails the schema.
            if (n2.getNodeType() != Node.ELEMENT_NODE || ncParent.childChecks == null) {
                if (n2.getNodeType() != Node.TEXT_NODE) {
                    throw new ParsecException("Invalid schema");
                }
                String cmdBody = n2.getNodeValue();
                if (cmdBody != null && cmdBody.trim().length() != 0) {
                    throw new ParsecException("Invalid schema");
                }
                n.removeChild(n2);
            } else {
                boolean validChildFlag = false;
                // An element child must match one of the allowed names, and the first match drives
                // the recursion with that child's own rules.
                for (int i = 0; i < ncParent.childChecks.length; i++) {
                    if (ncParent.childChecks[i].name.equals(n2.getNodeName())) {
                        validChildFlag = true;
                        processDoc(ncParent.childChecks[i], n2, serviceList);
                        break;
                    }
                }
                if (validChildFlag == false) {
                    throw new ParsecException("Invalid schema");
                }
            }
            n2 = nTemp;
        }
    }

    private Document parseDoc(String sedl) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Secure processing turns on the parser's processing limits, and comments are dropped so
        // they need no schema rule.
        dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        dbf.setIgnoringComments(true);
        dbf.setIgnoringElementContentWhitespace(true);
        DocumentBuilder db = dbf.newDocumentBuilder();
        StringReader sr = new StringReader(sedl);
        Document doc = db.parse(new InputSource(sr));
        // normalize merges adjacent text nodes, so whitespace between elements reaches processDoc
        // as single nodes.
        doc.getDocumentElement().normalize();
        return doc;
    }

    /**
     * sinkXML keeps the string exactly as passed, sinkBody keeps the inner text between the root
     * tags, and services holds the result of the last successful parse.
     */
    private String sinkXML;
    private String sinkBody;
    private ArrayList<Service> services;

    public RenderSetup() {
        services = new ArrayList<Service>();
    }
    /**
     * Allowed structure: dxcSetup contains sinkDriver and filterDriver. sinkDriver contains
     * module, module contains service, and filterDriver contains service directly. Service
     * elements may hold only blank text.
     */
    private static NodeCheck sinkServiceCheck = new NodeCheck("service", null);
    private static NodeCheck moduleCheck = new NodeCheck("module", new NodeCheck[]{sinkServiceCheck});
    private static NodeCheck sinkCheck = new NodeCheck("sinkDriver", new NodeCheck[]{moduleCheck});
    private static NodeCheck pluginServiceCheck = new NodeCheck("service", null);
    private static NodeCheck pluginCheck = new NodeCheck("filterDriver", new NodeCheck[]{pluginServiceCheck});
    private static NodeCheck rootCheck = new NodeCheck("dxcSetup", new NodeCheck[]{sinkCheck, pluginCheck});

    /**
     * Null or blank input is accepted and clears the services and the body; any other input must
     * be a dxcSetup document. Work is done in locals, so a thrown exception leaves the previous
     * setup in place, and listeners are notified only after the new state is stored.
     */
    public void setSinkSetup(String sinkXML) throws ParsecException {
        String tSinkBody = null;
        ArrayList<Service> tServices = new ArrayList<Service>();
        try {
            if (sinkXML != null) {
                String trimmedXML = sinkXML.trim();
                if (trimmedXML.length() != 0) {
                    // This text check runs before parsing, so a root tag with attributes or a
                    // leading XML declaration is rejected with this message.
                    if (!trimmedXML.startsWith("<dxcSetup>") || !trimmedXML.endsWith("</dxcSetup>")) {
                        throw new ParsecException("Invalid XML. Root schema: <dxcSetup>...</dxcSetup>");
                    }
                    int sinkBodyEndIndex = trimmedXML.length() - "</dxcSetup>".length();
                    int sinkBodyBeginIndex = "<dxcSetup>".length();
                    String rawBody = trimmedXML.substring(sinkBodyBeginIndex, sinkBodyEndIndex);
                    rawBody = rawBody.stripTrailing();
                    // back up to the start of the first non-blank line so its indentation is kept
                    int rawBodyOffset;
                    // For a body "\n  <sinkDriver>", the first non-blank index is 3. Stepping back
                    // finds the newline at 0, so the body starts at 1 and keeps the two-space
                    // indent.
                    for (rawBodyOffset = 0; rawBodyOffset < rawBody.length()
                            && Character.isWhitespace(rawBody.charAt(rawBodyOffset)); rawBodyOffset++) {
                    }
                    // If the body begins on the same line as the opening tag, the walk reaches -1
                    // and the whole body, with trailing space removed, is kept.
                    rawBodyOffset--;
                    while (rawBodyOffset >= 0
                            && rawBody.charAt(rawBodyOffset) != '\r'
                            && rawBody.charAt(rawBodyOffset) != '\n') {
                        rawBodyOffset--;
                    }
                    tSinkBody = rawBody.substring(rawBodyOffset + 1);
                    Document doc = parseDoc(trimmedXML);
                    Element rootNode = doc.getDocumentElement();
                    if (!rootCheck.name.equals(rootNode.getNodeName())) {
                        throw new ParsecException("Invalid root element: " + rootNode.getNodeName());
                    }
                    processDoc(rootCheck, rootNode, tServices);
                }
            }
        } catch (ParserConfigurationException | SAXException | IOException e) {
            // Parser failures become a GenericParsecException with the original as cause, so
            // callers handle one exception type.
            ParsecException pe = new GenericParsecException(e.getMessage());
            pe.initCause(e);
            throw pe;
        }
        this.sinkXML = sinkXML;
        this.sinkBody = tSinkBody;
        this.services = tServices;
        RenderOptionsEvent renderOptionsEvent = new RenderOptionsEvent(this);
        fireRenderOptionsChanged(renderOptionsEvent);
    }

    /**
     * Returns an empty string rather than null before any setup and after a null setup.
     */
    public String getSinkXML() {
        if (sinkXML == null) {
            return "";
        } else {
            return sinkXML;
        }
    }

    public void addRenderOptionsListener(RenderOptionsListener listener) {
        renderOptionsListenerList.add(RenderOptionsListener.class, listener);
    }

    public void removeRenderOptionsListener(RenderOptionsListener listener) {
        renderOptionsListenerList.remove(RenderOptionsListener.class, listener);
    }

    /**
     * Positive types are reduced to their low eight bits, so 0x1003 asks for type 3. Zero is kept,
     * and negative values return an empty array. Services with a negative type are offered for
     * every request, and names keep their document order.
     */
    public String[] getPatchOptions(int serviceType) {
        if (serviceType > 0) {
            serviceType &= 0xff;
        }
        if (serviceType < 0) {
            return new String[0];
        }
        ArrayList<Service> filteredServiceList = new ArrayList<Service>();
        for (Service s : services) {
            if (s.type == serviceType || s.type < 0) {
                filteredServiceList.add(s);
            }
        }
        String[] arr = new String[filteredServiceList.size()];
        int idx = 0;
        for (Service s : filteredServiceList) {
            arr[idx++] = s.name;
        }
        return arr;
    }

    @Override
    public void buildFlowProxy(FlowProxyEditor editor) throws ParsecException {
        editor.setXML(getSinkXML());
    }
}
