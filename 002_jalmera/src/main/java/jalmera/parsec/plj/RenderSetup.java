/*
 * Holds the sink setup XML and the services declared in it. setSinkSetup checks that the text is
 * wrapped in dxcSetup tags, parses it, and walks the tree against a fixed tree of allowed elements
 * built in the static block, collecting each named service element. Only when all of that succeeds
 * are the fields replaced and the listeners notified. getPatchOptions then filters the collected
 * services by type, and buildFlowProxy passes the stored XML on to a flow proxy.
 */
package jalmera.parsec.plj;

import jalmera.parsec.GenericParsecException;
import jalmera.parsec.ParsecException;
import jalmera.parsec.ParsecTools;
import jalmera.parsec.routes.FlowProxyBuilder;
import jalmera.parsec.routes.FlowProxyEditor;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import javax.swing.event.EventListenerList;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class RenderSetup
  implements FlowProxyBuilder
{
  private String sinkXML;
  private String sinkBody;
  /**
   * These form the allowed-element tree, built once in the static block. dxcSetup may contain
   * sinkDriver and filterDriver, sinkDriver contains module, and module and filterDriver each
   * contain service.
   */
  private static NodeCheck sinkServiceCheck;
  private static NodeCheck moduleCheck;
  private static NodeCheck sinkCheck;
  private static NodeCheck pluginServiceCheck;
  private static NodeCheck pluginCheck;
  private static NodeCheck rootCheck;
  private EventListenerList renderOptionsListenerList;
  /**
   * The whole list is replaced by setSinkSetup and never edited in place. It is empty until a
   * setup is set.
   */
  private ArrayList<Service> services = new ArrayList();

  /**
   * EventListenerList stores class and listener in alternating slots, hence the step of two.
   * Walking from the end calls the most recently added listener first, on the caller's thread.
   */
  private void fireRenderOptionsChanged(RenderOptionsEvent evt)
  {
    Object[] listeners = this.renderOptionsListenerList.getListenerList();
    for (int i = listeners.length - 2; i >= 0; i -= 2)
      if (listeners[i] == RenderOptionsListener.class)
        ((RenderOptionsListener)listeners[(i + 1)]).renderOptionsChanged(evt);
  }

  /**
   * Prints the subtree to standard output, two spaces per depth level; each line holds the numeric
   * DOM node type and the node name.
   */
  private void dumpNode(int indent, Node n)
  {
    StringBuilder sb = new StringBuilder();
    for (int idx = 0; idx < indent; idx++) { sb.append("  ");
    }
    String indentSpc = sb.toString();

    System.out.println(indentSpc + n.getNodeType() + "  " + n.getNodeName());

    if (n.hasChildNodes())
      for (Node n1 = n.getFirstChild(); n1 != null; n1 = n1.getNextSibling())
        dumpNode(indent + 1, n1);
  }

  /**
   * Recursively checks node's children against dc and adds a Service for each service element it
   * reaches. Each element child must match one of dc.childChecks by name. Blank text is removed
   * from the tree, while non-blank text, an unlisted element or any other node kind throws
   * ParsecException. A check whose childChecks is null therefore allows only blank text inside.
   */
  private void processDoc(NodeCheck dc, Node node, ArrayList<Service> serviceList)
    throws ParsecException
  {
    if (node.getNodeName().equals("service")) {
      NamedNodeMap attrMap = node.getAttributes();

      Node nameNode = null;
      String name = null;
      if (attrMap != null) nameNode = attrMap.getNamedItem("name");
      if (nameNode != null) name = nameNode.getNodeValue();

      Node schemeNode = null;
      String scheme = null;
      if (attrMap != null) schemeNode = attrMap.getNamedItem("style");
      if (schemeNode != null) scheme = schemeNode.getNodeValue();

      Node setupNode = null;
      String setup = null;
      if (attrMap != null) setupNode = attrMap.getNamedItem("setup");
      if (setupNode != null) setup = setupNode.getNodeValue();

      // A service with no name attribute is skipped. Only the part of style before the first ':'
      // is used, trimmed, e.g. " abc : x" gives "abc".
      if (name != null) {
        scheme = ParsecTools.trimString(scheme);
        if (scheme != null) {
          int pos = scheme.indexOf(':');
          if (pos >= 0) {
            scheme = ParsecTools.trimString(scheme.substring(0, pos));
          }
        }
        int type = ParsecTools.getServiceTypeInt(scheme);

        serviceList.add(new Service(name, type));
      }
    }

    Node nextSibling;
    for (Node n1 = node.getFirstChild(); n1 != null; n1 = nextSibling)
    {
      // taken before n1 may be removed from the tree
      nextSibling = n1.getNextSibling();
      boolean found = false;
      // In the DOM standard, node type 1 is ELEMENT_NODE and 3 is TEXT_NODE.
      if ((n1.getNodeType() == 1) && (dc.childChecks != null)) {
        for (int idx = 0; idx < dc.childChecks.length; idx++) {
          if (!dc.childChecks[idx].name.equals(n1.getNodeName())) continue;
          processDoc(dc.childChecks[idx], n1, serviceList);
          found = true;
          break;
        }
        if (!found) throw new ParsecException("Invalid schema");  
      } else if (n1.getNodeType() == 3)
      {
        String nv = n1.getNodeValue();
        if ((nv == null) || (nv.trim().length() == 0)) {
          node.removeChild(n1);
        } else {
          throw new ParsecException("Invalid schema");
        }
      }
      else {
        throw new ParsecException("Invalid schema");
      }
    }
  }

  /**
   * Secure processing is on, and any DOCTYPE declaration makes parse fail with a SAXException.
   * Comments are dropped while parsing, so they never reach the schema walk. normalize merges
   * adjacent text nodes, so each run of text is checked as one node.
   */
  private Document parseDoc(String xmlStr)
    throws ParserConfigurationException, SAXException, IOException
  {
    DocumentBuilderFactory bldrFct = DocumentBuilderFactory.newInstance();

    bldrFct.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
    bldrFct.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

    bldrFct.setIgnoringComments(true);

    bldrFct.setIgnoringElementContentWhitespace(true);

    DocumentBuilder bldr = bldrFct.newDocumentBuilder();
    Document doc = bldr.parse(new InputSource(new StringReader(xmlStr)));

    doc.getDocumentElement().normalize();

    return doc;
  }

  public RenderSetup()
  {
    this.renderOptionsListenerList = new EventListenerList();
  }

  /**
   * Null or all-whitespace input clears the setup: services become empty and sinkBody becomes
   * null, while sinkXML keeps the value given. If any exception is thrown, the previous XML, body
   * and services stay and no event fires.
   */
  public void setSinkSetup(String sinkXML)
    throws ParsecException
  {
    String sinkBody = null;
    ArrayList serviceList = new ArrayList();
    try
    {
      if (sinkXML != null) {
        String trimmedXML = sinkXML.trim();
        if (trimmedXML.length() != 0)
        {
          if ((!trimmedXML.startsWith("<dxcSetup>")) || (!trimmedXML.endsWith("</dxcSetup>"))) {
            throw new ParsecException("Invalid XML. Root schema: <dxcSetup>...</dxcSetup>");
          }

          // 10 is the length of "<dxcSetup>", so this takes the text between the root tags.
          sinkBody = trimmedXML.substring(10, trimmedXML.length() - "</dxcSetup>".length()).stripTrailing();
          // back up from the first non-whitespace character to the start of its line
          int startIdx;
          for (startIdx = 0; (startIdx < sinkBody.length()) && Character.isWhitespace(sinkBody.charAt(startIdx)); startIdx++);
          for (startIdx--; (startIdx >= 0) && (sinkBody.charAt(startIdx) != '\r') && (sinkBody.charAt(startIdx) != '\n'); startIdx--);
          // For example, the body "\n\n  <a/>" scans to index 4, then backs up to the '\n' at
          // index 1 and becomes "  <a/>". Blank leading lines are dropped but the first line keeps
          // its indent. With no newline before the content, startIdx ends at -1 and nothing is
          // cut.
          sinkBody = sinkBody.substring(startIdx + 1);

          // The whole trimmed text is parsed rather than sinkBody, so the root element is present
          // for the check below.
          Document doc = parseDoc(trimmedXML);

          Element rootNode = doc.getDocumentElement();

          if (!rootCheck.name.equals(rootNode.getNodeName())) {
            throw new ParsecException("Invalid root element: " + rootNode.getNodeName());
          }

          processDoc(rootCheck, rootNode, serviceList);
        }
      }
    }
    catch (ParserConfigurationException | SAXException | IOException e) {
      // Parser and I/O failures are rethrown as GenericParsecException with the original exception
      // as the cause.
      ParsecException pe = new GenericParsecException(e.getMessage());
      pe.initCause(e);
      throw pe;
    }

    this.sinkXML = sinkXML;
    this.sinkBody = sinkBody;
    this.services = serviceList;

    fireRenderOptionsChanged(new RenderOptionsEvent(this));
  }

  /**
   * Never returns null, so buildFlowProxy passes an empty string when nothing has been set.
   */
  public String getSinkXML()
  {
    if (this.sinkXML == null) return "";
    return this.sinkXML;
  }

  public void addRenderOptionsListener(RenderOptionsListener l) {
    this.renderOptionsListenerList.add(RenderOptionsListener.class, l);
  }

  public void removeRenderOptionsListener(RenderOptionsListener l) {
    this.renderOptionsListenerList.remove(RenderOptionsListener.class, l);
  }

  /**
   * A positive type keeps only its low 8 bits, so 384 becomes 128, and a negative type gives an
   * empty array. A service with a negative type of its own matches any requested type. Names come
   * back in document order, with duplicates kept.
   */
  public String[] getPatchOptions(int type)
  {
    if (type > 0) { type &= 255;
    }
    ArrayList<Service> optList = new ArrayList<>();
    if (type >= 0) {
      for (Service s : this.services) {
        if ((s.type != type) && (s.type >= 0)) continue;
        optList.add(s);
      }
      String[] optStr = new String[optList.size()];
      int idx = 0;
      for (Service s : optList) optStr[(idx++)] = s.name;
      return optStr;
    }

    return new String[0];
  }

  public void buildFlowProxy(FlowProxyEditor proxy) throws ParsecException
  {
    proxy.setXML(getSinkXML());
  }

  static
  {
    sinkServiceCheck = new NodeCheck("service", null);
    moduleCheck = new NodeCheck("module", new NodeCheck[] { sinkServiceCheck });
    sinkCheck = new NodeCheck("sinkDriver", new NodeCheck[] { moduleCheck });
    pluginServiceCheck = new NodeCheck("service", null);
    pluginCheck = new NodeCheck("filterDriver", new NodeCheck[] { pluginServiceCheck });

    rootCheck = new NodeCheck("dxcSetup", new NodeCheck[] { sinkCheck, pluginCheck });
  }

  /**
   * A node of the allowed-element tree: an element name and the checks for its allowed child
   * elements, where null means no child elements.
   */
  private static class NodeCheck
  {
    String name;
    NodeCheck[] childChecks;

    NodeCheck(String name, NodeCheck[] childList)
    {
      this.name = name;
      this.childChecks = childList;
    }
  }
  /**
   * Holds a service name and the number ParsecTools.getServiceTypeInt gave for its style prefix.
   */
  private static class Service {
    String name;
    int type;

    Service(String name, int type) {
      this.name = name;
      this.type = type;
    }
  }
}
