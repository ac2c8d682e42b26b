/*
 * Builds configuration panel trees from an XML file, checking every element and attribute against
 * a ConfigSchema. A pdcx root yields separate source and render system panels from its
 * sourceSystem and renderSystem children. A dxcSetup root has its children gathered under a newly
 * made render system panel. buildPanel recurses through the element tree, matching each child to a
 * schema by name and, for drivers, feeds and modules, by a telling attribute; patch and fork
 * attributes expand into plugin and branch child panels.
 */
package jalmera.parsec.pdcx;

import jalmera.parsec.GenericParsecException;
import jalmera.parsec.InternalParsecException;
import jalmera.parsec.ParsecException;
import jalmera.parsec.config.ConfigSchema;
import jalmera.parsec.config.SetupProvider;
import jalmera.parsec.config.WConfigPanel;
import jalmera.parsec.config.WSystemPanel;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PDCXReader {
	
	
	
	//******************************************************
	// construction
	//******************************************************

	private SetupProvider setupProvider;
	
	/**
	 * Set only from a pdcx root; stays null for dxcSetup input or when no sourceSystem element is
	 * present.
	 */
	private WSystemPanel sourceSystemPanel;
	
	/**
	 * Filled from either root form; null when no render content was read.
	 */
	private WSystemPanel renderSystemPanel;
		
	/**
	 * Instances are made only by readFrom, which sets the provider before any parsing.
	 */
	private PDCXReader() {
	}
	
	
	
	//*******************************************************
	// file parsing
	//*******************************************************
	
	private ConfigSchema.Element findElementSchema(Node node,ConfigSchema.Element parentSchema)
	throws ParsecException {
		// Whitespace-only text between elements returns null so callers skip it; any other text is
		// an error, and so is any node that is neither text nor an element.
		if (node.getNodeType()==Node.TEXT_NODE) {		
			String text=node.getNodeValue();
			if (text!=null&&text.strip().length()!=0)
				throw new ParsecException("Invalid text: "+text);
			return null;
		} else if (node.getNodeType()!=Node.ELEMENT_NODE) {
			throw new ParsecException("Invalid schema: "+node);
		}
		String nodeName = node.getNodeName();
		ConfigSchema.Element[] childSchemaSet = parentSchema.getChildSchemas();
		int childSchemaCount = childSchemaSet==null?0:childSchemaSet.length;
		for (int z=0;z<childSchemaCount;z++) {
			ConfigSchema.Element childSchema = childSchemaSet[z];
			// Several child schemas may share an element name: drivers are told apart by driverID,
			// and feeds and modules by style. A candidate whose attribute is missing or different
			// is passed over so a later one can match.
			if (childSchema!=null&&childSchema.getName().equals(nodeName)) {
				if (childSchema instanceof ConfigSchema.Driver) {
					Node item = node.getAttributes().getNamedItem("driverID");
					if (item==null||!((ConfigSchema.Driver)childSchema).getDriverID().equals(item.getNodeValue()))
						continue;
				} else if (childSchema instanceof ConfigSchema.Feed) {
					Node item = node.getAttributes().getNamedItem("style");
					if (item==null||!((ConfigSchema.Feed)childSchema).getStyle().equals(item.getNodeValue()))
						continue;
				} else if (childSchema instanceof ConfigSchema.Module) {
					Node item = node.getAttributes().getNamedItem("style");
					if (item==null||!((ConfigSchema.Module)childSchema).getStyle().equals(item.getNodeValue()))
						continue;
				}
				return childSchema;
			}
		}		
		// Reached when no schema fits, including when the name matches but no telling attribute
		// does.
		throw new ParsecException("Invalid element: "+nodeName);
	}
	
	
	
	private void loadCopies(WConfigPanel panel,String patch)
	throws ParsecException {
		// The -1 limit keeps empty trailing parts. "a" stays a single patch on the panel, "a, b"
		// becomes two plugin panels with patches "a" and "b", and "a," becomes two plugins, the
		// second with an empty patch.
		String[] patchLines = patch.split(",",-1);
		if (patchLines.length==1) {
			panel.putAttrib("patch",patchLines[0].strip()); // no plugins, keep in patch itself
		} else {
			ConfigSchema.Element schema = panel.getElementSchema();
			ConfigSchema.Element schemaPlugin = schema.getChildSchema("plugin");
			// Multiple patches are allowed only where the schema declares a plugin child.
			if (schemaPlugin==null) {
				StringBuilder buf = new StringBuilder(schema.getName());
				buf.append(": Unexpected patch '").append(patch).append("'");
				buf.append(", element doesn't support plugins.");
				throw new ParsecException(buf.toString());
			}						
			for (int i=0;i<patchLines.length;i++) {
				WConfigPanel pluginPanel = WConfigPanel.createPanel(setupProvider,schemaPlugin);
				pluginPanel.putAttrib("patch",patchLines[i].strip());
				panel.addChildPanel(pluginPanel);
			}
		}
	}
	

	
	/**
	 * Every fork needs a branch schema; even a fork with no '|' still produces a single branch.
	 */
	private void loadFork(WConfigPanel panel,String fork)
	throws ParsecException {
		ConfigSchema.Element schema = panel.getElementSchema();
		ConfigSchema.Element schemaBranch = schema.getChildSchema("branch");
		if (schemaBranch==null) {
			StringBuilder buf = new StringBuilder(schema.getName());
			buf.append(": Unexpected fork '").append(fork).append("'");
			buf.append(", element doesn't support branches.");
			throw new ParsecException(buf.toString());
		}						
		// The '|' is escaped because split takes a regex; "x|y,z" gives one branch with patch x
		// and one branch holding plugins y and z.
		String[] forkLines = fork.split("\\|",-1);
		for (int i=0;i<forkLines.length;i++) {
			WConfigPanel branchPanel = WConfigPanel.createPanel(setupProvider,schemaBranch);
			loadCopies(branchPanel,forkLines[i]);
			panel.addChildPanel(branchPanel);
		}
	}

	
		
	private WConfigPanel buildPanel(Node node,ConfigSchema.Element schema)
	throws ParsecException {
		// Attributes are checked against the schema first, then patch and fork are expanded, then
		// child elements are built recursively, one level per XML nesting level.
		WConfigPanel panel = WConfigPanel.createPanel(setupProvider,schema);
		if (panel==null)
			throw new InternalParsecException("Failed to create a panel for the element");
		ConfigSchema.Attrib[] attribSet;
		int attribCount;
		String patch = null;
		String fork = null;
		attribSet = null;
		attribCount = 0;
		NamedNodeMap nodeAttribs = node.getAttributes();
		if (nodeAttribs!=null) {
			attribSet = schema.getAttribs();
			attribCount = attribSet==null?0:attribSet.length;
			int nodeAttribCount = nodeAttribs.getLength();
			for (int i=0;i<nodeAttribCount;i++) {
				Node nodeAttrib = nodeAttribs.item(i);
				String name = nodeAttrib.getNodeName();
				// Attributes with an empty name are skipped rather than refused.
				if (name==null||name.length()==0)
					continue;
				boolean found = false;
				for (int j=0;j<attribCount;j++) {
					ConfigSchema.Attrib attrib = attribSet[j];
					// Names are compared exactly; an attribute the schema does not declare ends
					// the build with an error naming the element.
					if (attrib.getName().equals(name)) {
						String value = nodeAttrib.getNodeValue();
						if (value==null) {
							StringBuilder buf = new StringBuilder(schema.getName());
							buf.append(", attribute ").append(name);
							buf.append(": Unexpected value of 'null'");
							throw new InternalParsecException(buf.toString());
						} else if (name.equals("patch")) {
							patch = value; // applied after all attributes are read
						} else if (name.equals("fork")) {
							fork = value; // likewise
						} else {
							// Any failure from putAttrib, including unchecked ones, becomes a
							// ParsecException that keeps the original as its cause.
							try {
								panel.putAttrib(name,value);
							} catch (Throwable t) {
								GenericParsecException pe = new GenericParsecException(t.getMessage());
								pe.initCause(t);
								throw pe;
							}
						}
						found = true;
						break;
					}
				}
				if (!found) {
					StringBuilder buf = new StringBuilder(schema.getName());
					buf.append(": Unexpected attribute '").append(name).append("'");
					throw new ParsecException(buf.toString());
				}
			}
		}
		// patch is expanded before fork, so plugin panels come before branch panels, and both come
		// before panels built from child elements.
		if (patch!=null)
			loadCopies(panel,patch);
		if (fork!=null)
			loadFork(panel,fork);
		// Set up child elements
		Node childNode = node.getFirstChild();
		while (childNode!=null) {
			ConfigSchema.Element childSchema = findElementSchema(childNode,schema);
			if (childSchema==null) {
				childNode=childNode.getNextSibling();
				continue;
			} 
			// An only-child schema is refused once the panel already has any stem panel.
			if (childSchema.isOnlyChild()&&panel.getStemPanelCount()>0)
				throw new ParsecException("Only one child allowed: "+childSchema);
			WConfigPanel childPanel = buildPanel(childNode,childSchema);
			panel.addChildPanel(childPanel);
			childNode=childNode.getNextSibling();
		}
		return panel;		
	}
	
	
	
	private void buildDXC(Node dxcSchemaNode,ConfigSchema.Element rootSchema)
	throws ParsecException {
		// Cleared first and created on the first element, so a dxcSetup with no child elements
		// leaves the render panel null.
		renderSystemPanel = null;
		Node childNode = dxcSchemaNode.getFirstChild();
		while (childNode!=null) {
			ConfigSchema.Element childSchema = findElementSchema(childNode,rootSchema);
			if (childSchema==null) {
				childNode=childNode.getNextSibling();
				continue;
			}
			if (renderSystemPanel==null) {
				renderSystemPanel = new WSystemPanel(setupProvider,ConfigSchema.renderSystemElement);
			}
			WConfigPanel childPanel = buildPanel(childNode,childSchema);
			renderSystemPanel.addChildPanel(childPanel);
			childNode=childNode.getNextSibling();
		}
	}

	
	
	/**
	 * Each sourceSystem or renderSystem element replaces any panel built from an earlier element
	 * of the same name; a schema-valid element of any other name is an internal error.
	 */
	private void buildSystems(Node pdcxSchemaNode,ConfigSchema.Element rootSchema)
	throws ParsecException {		
		Node childNode = pdcxSchemaNode.getFirstChild();
		while (childNode!=null) {
			ConfigSchema.Element childSchema = findElementSchema(childNode,rootSchema);
			if (childSchema==null) {
				childNode=childNode.getNextSibling();
				continue;
			}
			String childName = childSchema.getName();
			if (childName.equals("sourceSystem")) {
				WConfigPanel panel = buildPanel(childNode,childSchema);
				if (!(panel instanceof WSystemPanel)) {
					StringBuilder buf = new StringBuilder(rootSchema.getName());
					buf.append(": Unexpected panel object "+panel.getClass());
					throw new InternalParsecException(buf.toString());
				}
				sourceSystemPanel = (WSystemPanel)panel;
			} else if (childName.equals("renderSystem")) {
				WConfigPanel panel = buildPanel(childNode,childSchema);
				if (!(panel instanceof WSystemPanel)) {
					StringBuilder buf = new StringBuilder(rootSchema.getName());
					buf.append(": Unexpected panel object "+panel.getClass());
					throw new InternalParsecException(buf.toString());
				}
				renderSystemPanel = (WSystemPanel)panel;
			} else {
				StringBuilder buf = new StringBuilder(rootSchema.getName());
				buf.append(": Unexpected element "+childSchema.getName());
				throw new InternalParsecException(buf.toString());
			}		
			childNode = childNode.getNextSibling();
		}
	}



	private Document parseDoc(String xml)
	throws ParserConfigurationException,SAXException,IOException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Turns on the parser's secure-processing limits for this document.
		factory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing",true);
		factory.setIgnoringComments(true);
		// This setting strips whitespace only when the parser validates, so whitespace text nodes
		// can still reach findElementSchema, which skips them.
		factory.setIgnoringElementContentWhitespace(true);
		DocumentBuilder builder = factory.newDocumentBuilder();	
		Document doc = builder.parse(new InputSource(new StringReader(xml)));
		// Normalizing merges adjacent text nodes, so each text run between elements is checked as
		// one node.
		doc.getDocumentElement().normalize();   // root normalization
		return doc;				
	}
	
	
	
	//*******************************************************
	// public interface
	//*******************************************************
	
	public WSystemPanel getSourceSystemPanel() {
		return sourceSystemPanel;
	}

	public WSystemPanel getRenderSystemPanel() {
		return renderSystemPanel;
	}


	
	/**
	 * A null file, or one that is empty after trimming, returns a reader with both panels null
	 * instead of failing.
	 */
	public static PDCXReader readFrom(File xmlFile,SetupProvider provider)
	throws ParsecException {
		PDCXReader reader = new PDCXReader();
		reader.setupProvider = provider;
		try {			
			// Files.readString decodes as UTF-8 and fails on malformed input; that failure is an
			// IOException wrapped below.
			String xml = xmlFile==null ? null:Files.readString(xmlFile.toPath());
			if (xml!=null) {
				xml = xml.trim();
				if (xml.length()!=0) {				
					Document doc = null;
					// The trimmed text must begin and end with a matching root tag before parsing,
					// so a file with a leading XML declaration or comment is refused.
					if ((xml.startsWith("<pdcx")&&xml.endsWith("</pdcx>"))||(xml.startsWith("<dxcSetup")&&xml.endsWith("</dxcSetup>"))) {
						doc = reader.parseDoc(xml);
					} else {
						throw new ParsecException("Invalid XML, unexpected root schema");
					}
					Element docRoot = doc.getDocumentElement();
					// The root name decides which builder runs and with which root schema.
					if (docRoot.getNodeName().equals("pdcx")) {
						reader.buildSystems(docRoot,ConfigSchema.pdcxRootElement);
					} else if (docRoot.getNodeName().equals("dxcSetup")) {
						reader.buildDXC(docRoot,ConfigSchema.renderSystemElement);
					} else {
						throw new ParsecException("Invalid XML, root element: "+docRoot.getNodeName());					
					}
				}
			}
		} catch (ParserConfigurationException|SAXException|IOException e) {
			// ParsecExceptions from building pass through unchanged; only I/O and parser failures
			// are wrapped here.
			GenericParsecException pe = new GenericParsecException(e.getMessage());
			pe.initCause(e);
			throw pe;
		}
		return reader;
	}

}
