/*
 * Builds, when the class is initialized, a static tree of schema objects that describes which
 * elements, parameters and attributes a saved configuration may hold. Param and Attrib describe
 * the leaves. Element and its Module, Feed and Driver subclasses describe the nodes, each holding
 * its child schemas, its panel class and its flag bits. The tree is put together bottom-up: shared
 * parameters and attribute lists first, then services, modules, jacks, trunks and feeds, then
 * drivers, then the two system nodes, and last pdcxRootElement, whose children are
 * sourceSystemElement and baseSystemElement. Many schema objects are shared by several parents,
 * and each plugin element lists itself as its own child.
 */
package jalmera.parsec.config;

import jalmera.io.idn.IDNHelloConstants;

/**
This class describes XML elements and attributes related to saving and
restoring the complete configuration of PDCXEngine consisting of two systems:
"sourceSystem" and "baseSystem".
*/
public class SetupSchema
    {
    /**
     * Describes one named parameter of an element: its default value and a set of flag bits. Each
     * getter below tests one bit, so a value may carry several at once. For example,
     * OUTLINE_FLAG|CONCEALED_FLAG = 256|2 = 258 makes isOutline and isConcealed true and isMutable
     * false.
     */
    public static class Param
          {
          private String  name;
          private Object  defaultValue;
          /**
           * Left package-private, unlike the other fields, so code in this package can read the
           * raw bits; the getters give the same information one bit at a time.
           */
          int             flags;
          private static final int OUTLINE_FLAG    = 256;      // this is a "strong" parameter
          private static final int CONCEALED_FLAG  = 2;        // relevant in profile mode
          private static final int MUTABLE_FLAG    = 1;        // relevant in template mode

          /**
           * Stores the arguments as given. defaultValue may be null, and literal defaults passed
           * by the shorthand definitions, such as 7123 or false, arrive boxed as Integer or
           * Boolean.
           */
          public Param(String name, Object defaultValue, int flags)
               { this.name = name;
                 this.defaultValue = defaultValue;
                 this.flags = flags;
               }

          public String getName()
               {
                 return name;
               }

          public Object getDefaultValue()
               {
                 return defaultValue;
               }

          public boolean isOutline()
               {
                 return (flags & OUTLINE_FLAG) != 0;
               }

          public boolean isConcealed()
               {
                 return (flags & CONCEALED_FLAG) != 0;
               }

          public boolean isMutable()
               {
                 return (flags & MUTABLE_FLAG) != 0;
               }
          }

    /**
     * Holds only an attribute name; the shared instances defined further down are reused in
     * several attribute lists.
     */
    public static class Attrib
          {
          private String name;

          /** note: ANY non-null string is a valid attribute->name.
          */
          public Attrib(String name)
               {
                 this.name = name;
               }

          public String getName()
               {
                 return name;
               }
          }

    /**
     * Describes one kind of node in the configuration tree: its name, display title and flag bits,
     * the panel class that edits it, a value handed back as the panel's mod flags, and the
     * parameter, attribute and child-schema arrays. Any of these arrays may be null in the
     * definitions below.
     */
    public static class Element
          {
          private String title;              // nominally required
          private String name;
          private int flags;
          private Class<?> panelClass;        // defines a sub-class of WConfigPanel
          private int modFlags;               // elt-specific return value for panel->getModFlags()
          private Param[] params;
          private Attrib[] attribs;
          /**
           * Package-private and non-final so the plugin builders can point a newly built element
           * at itself after construction. Because of this, any walk over childSchemas must stop at
           * elements it has already visited, or it never ends.
           */
          Element[] childSchemas;             // will be null for leaf elts

          /**
           * The four bits (256, 32, 16, 1) do not overlap, so they can be combined with | and each
           * is tested by its own getter.
           */
          private static final int SERVICETYPE_FLAG = 256;     // set if a particular value of the "serviceType" param can be applied
          private static final int CONCEALED_FLAG   = 32;      // relevant in profile mode
          private static final int DESIGNATED_FLAG  = 16;      // panel is allowed to define the PDCXEngine 'start point' (only one allowed)
          private static final int ONLY_CHILD_FLAG  = 1;       // tree allows only one sub-node with this schema

          /**
           * Keeps the arrays by reference, so a shared array or child element is the very same
           * object inside every parent that lists it.
           */
          public Element(String name, String title, int flags, Class<?> panelClass, int modFlags,
                    Param[] params, Attrib[] attribs, Element[] childSchemas)
               {
                 this.name = name;
                 this.title = title;
                 this.flags = flags;
                 this.panelClass = panelClass;
                 this.modFlags = modFlags;
                 this.params = params;
                 this.attribs = attribs;
                 this.childSchemas = childSchemas;
               }

          public String getName()
               {
                 return name;
               }

          public boolean isServiceType()
               {
                 return (flags & SERVICETYPE_FLAG) != 0;
               }

          public boolean isConcealed()
               {
                 return (flags & CONCEALED_FLAG) != 0;
               }

          public boolean isDesignated()
               {
                 return (flags & DESIGNATED_FLAG) != 0;
               }

          public boolean isOnlyChild()
               {
                 return (flags & ONLY_CHILD_FLAG) != 0;
               }

          public Class<?> getPanelClass()
               {
                 return panelClass;
               }

          public int getModFlags()
               {
                 return modFlags;
               }

          public Param[] getParams()
               {
                 return params;
               }

          public Attrib[] getAttribs()
               {
                 return attribs;
               }

          public Element[] getChildSchemas()
               {
                 return childSchemas;
               }

          /**
           * Returns the title, so anything that renders an Element as text shows it; for
           * pdcxRootElement, whose title is null, this returns null.
           */
          public String toString()
               {
                 return title;
               }
          }

    // "module" element, identified by its scheme
    public static class Module extends Element
          {
          private String scheme;

          public Module(String scheme, String title, int flags, Class<?> panelClass, int modFlags,
                    Param[] params, Attrib[] attribs, Element[] childSchemas)
               {
                 // Every Module gets the fixed name "module"; modules are told apart only by
                 // scheme, e.g. "IDN-BRT" versus "IDN-RT".
                 super("module", title, flags, panelClass, modFlags, params, attribs, childSchemas);
                 this.scheme = scheme;
               }

          public String getScheme()
               {
                 return scheme;
               }
          }

    // "feed" element, identified by its scheme
    public static class Feed extends Element
          {
          private String scheme;

          public Feed(String scheme, String title, int flags, Class<?> panelClass, int modFlags,
                    Param[] params, Attrib[] attribs, Element[] childSchemas)
               {
                 // Every Feed gets the fixed name "feed"; feeds are told apart only by scheme,
                 // such as "IDN-RT", "pull" or "WAV".
                 super("feed", title, flags, panelClass, modFlags, params, attribs, childSchemas);
                 this.scheme = scheme;
               }

          public String getScheme()
               {
                 return scheme;
               }
          }

    // for both sourceDrivers and sinkDrivers
    public static class Driver extends Element
          {
          private String driverID;

          public Driver(String name, String driverID, String title, int flags, Class<?> panelClass, int modFlags,
                    Param[] params, Attrib[] attribs, Element[] childSchemas)
               {
                 // The name is supplied by the caller ("sinkDriver", "sourceDriver" or
                 // "pluginDriver" below), and driverID tells drivers with the same name apart.
                 super(name, title, flags, panelClass, modFlags, params, attribs, childSchemas);
                 this.driverID = driverID;
               }

          public String getDriverID()
               {
                 return driverID;
               }
          }

    /**
     * Creates a new element on every call, so each sink service gets its own plugin schema. The
     * element lists itself as its only child, which lets plugins nest to any depth, and
     * ONLY_CHILD_FLAG allows at most one such sub-node per node.
     */
    private static Element buildSinkPluginElement()
          {
          // The element cannot name itself inside its own constructor call, so null is passed for
          // the children and filled in on the next line.
          Element elt = new Element("plugin", "DSP", Element.ONLY_CHILD_FLAG, WSinkDSPPanel.class, 0, null, null, null);  // recursion
          elt.childSchemas = new Element[]{ elt };
          return elt;
          }

    /**
     * Uses the same self-referencing construction as the sink variant, but with flags 0, so a node
     * may hold several plugin sub-nodes, each edited by WSourceDSPPanel.
     */
    private static Element buildSourcePluginElement()
          {
          Element elt = new Element("plugin", "DSP", 0, WSourceDSPPanel.class, 0, null, null, null);     // recursion
          elt.childSchemas = new Element[]{ elt };
          return elt;
          }

    // shorthand definitions
    public static Param  clientGroupParam_client      = new Param("clientGroup", 0, Param.MUTABLE_FLAG);
    /**
     * A name alone does not identify a Param: "clientGroup", "port" and "serviceID" each have two
     * instances that differ in default and flags, and each element lists the instance it needs.
     */
    public static Param  portParam_pushClient         = new Param("port", 7123, Param.MUTABLE_FLAG);
    public static Param  clientGroupParam_server      = new Param("clientGroup", "*", Param.MUTABLE_FLAG);
    public static Param  portParam_rtServer           = new Param("port", IDNHelloConstants.IDNVAL_HELLO_UDP_PORT, Param.MUTABLE_FLAG);
    public static Param  anchorNumParam_reader        = new Param("anchorNum", null, 0);
    public static Param  serviceIDParam_reader        = new Param("serviceID", null, 0);
    /**
     * Path and address have no default and carry flags 258 (outline and concealed); device and
     * serviceID carry 257 (outline and mutable).
     */
    public static Param  pathParam                    = new Param("path", null, Param.OUTLINE_FLAG|Param.CONCEALED_FLAG);
    public static Param  addressParam                 = new Param("address", null, Param.OUTLINE_FLAG|Param.CONCEALED_FLAG);
    public static Param  deviceParam                  = new Param("device", "default", Param.OUTLINE_FLAG|Param.MUTABLE_FLAG);
    public static Param  profileParam                 = new Param("profile", null, 0);
    public static Param  mappingParam                 = new Param("mapping", null, 0);
    public static Param  serviceIDParam               = new Param("serviceID", 0, Param.OUTLINE_FLAG|Param.MUTABLE_FLAG);
    public static Param  serviceTypeParam             = new Param("serviceType", null, 0);
    public static Param  delayParam                   = new Param("delay", 0, Param.MUTABLE_FLAG);
    public static Param  titleParam                   = new Param("title", "default", Param.MUTABLE_FLAG);
    public static Param  overdubParam                 = new Param("overdub", false, Param.MUTABLE_FLAG);

    // shorthand definitions
    public static Attrib refNameAttrib                = new Attrib("name");         // universal reference name
    public static Attrib schemeAttrib                 = new Attrib("scheme");       // example: "IDN-BRT"
    public static Attrib patchAttrib                  = new Attrib("patch");        // plugin lnk assignment
    public static Attrib setupAttrib                  = new Attrib("setup");        // driver or srvc specific data
    public static Attrib rpcAttrib                    = new Attrib("rpc");

    /* next come element-specific attribute definitons (as lists)
    */

    // "sink" nodes (PCONS)
    public static Attrib[] sinkServiceAttribs         = { schemeAttrib, refNameAttrib, setupAttrib };
    /**
     * Holds the same entries as sinkServiceAttribs but is a separate array, so editing one list
     * does not change the other.
     */
    public static Attrib[] moduleAttribs              = { schemeAttrib, refNameAttrib, setupAttrib };
    /**
     * Plugin services add patch and rpc to the scheme, name and setup attributes that sink
     * services have.
     */
    public static Attrib[] pluginServiceAttribs       = { schemeAttrib, refNameAttrib, patchAttrib, setupAttrib, rpcAttrib };

    // "source" nodes (PROD)
    public static Attrib[] jackAttribs                = { refNameAttrib, patchAttrib, setupAttrib };
    public static Attrib[] trunkAttribs               = { refNameAttrib, setupAttrib };
    public static Attrib[] feedAttribs                = { schemeAttrib, refNameAttrib, setupAttrib };

    // "driver" nodes
    public static Attrib  driverIDAttrib              = new Attrib("driverID");
    /**
     * Each of the three driver lists holds the same three attributes in its own array, with
     * driverIDAttrib first.
     */
    public static Attrib[] sourceDriverAttribs        = { driverIDAttrib, refNameAttrib, setupAttrib };
    public static Attrib[] pluginDriverAttribs        = { driverIDAttrib, refNameAttrib, setupAttrib };
    public static Attrib[] sinkDriverAttribs          = { driverIDAttrib, refNameAttrib, setupAttrib };

    /* finally, schema (=supported service type) definitions...
    */

    // sink modules and elements (DRVS)
    public static Element idnClientService      = new Element("service", "Service", Element.SERVICETYPE_FLAG, WSinkServicePanel.class, 0, new Param[]{ delayParam, serviceIDParam }, sinkServiceAttribs, new Element[]{ buildSinkPluginElement() });
    /**
     * The three client modules differ in scheme and in their first parameter: address for the BRT
     * and RT clients, and port 7123 for the push client.
     */
    public static Element brtClientModule       = new Module("IDN-BRT", "IDN-BRT Client", 0, WModulePanel.class, 0, new Param[]{ addressParam, delayParam }, moduleAttribs, new Element[]{ idnClientService });
    public static Element rtClientModule        = new Module("IDN-RT", "IDN-RT Client", 0, WModulePanel.class, 0, new Param[]{ addressParam, delayParam }, moduleAttribs, new Element[]{ idnClientService });
    public static Element pushClientModule      = new Module("push", "Push Client", 0, WModulePanel.class, 0, new Param[]{ portParam_pushClient, delayParam }, moduleAttribs, new Element[]{ idnClientService });
    /**
     * The driver, its modules and this service all list the same delayParam instance.
     */
    public static Driver  idnClientDriver       = new Driver("sinkDriver", "IDNClient", "IDN Client Driver", 0, WDriverPanel.class, 0, new Param[]{ clientGroupParam_client, delayParam }, sinkDriverAttribs, new Element[]{ rtClientModule, brtClientModule, pushClientModule });

    public static Element writerService         = new Element("service", "Track", Element.SERVICETYPE_FLAG, WSinkServicePanel.class, 0, new Param[]{ delayParam, serviceIDParam }, sinkServiceAttribs, new Element[]{ buildSinkPluginElement() });
    /**
     * Concealed (flag 32). Its mod-flags argument is the value 16, the same number as
     * Element.DESIGNATED_FLAG, and getModFlags returns it as is.
     */
    public static Element writerModule          = new Module("IDN", "IDN Writer", Element.CONCEALED_FLAG, WModulePanel.class, Element.DESIGNATED_FLAG, new Param[]{ pathParam, titleParam, overdubParam }, moduleAttribs, new Element[]{ writerService });
    /**
     * Drivers without parameters of their own pass null here, so code reading getParams must allow
     * for null.
     */
    public static Driver  fileWriterDriver      = new Driver("sinkDriver", "FileWriter", "File Writer Driver", 0, WDriverPanel.class, 0, null, sinkDriverAttribs, new Element[]{ writerModule });

    public static Element outletService         = new Element("service", "Service", 0, WSinkServicePanel.class, 0, new Param[]{ delayParam }, sinkServiceAttribs, new Element[]{ buildSinkPluginElement() });
    /**
     * The only module defined with the plain Element title "Sink Module"; it takes a device
     * parameter defaulting to "default".
     */
    public static Element outletModule          = new Module("", "Sink Module", 0, WModulePanel.class, 0, new Param[]{ deviceParam }, moduleAttribs, new Element[]{ outletService });
    public static Driver  sysOutletDriver       = new Driver("sinkDriver", "SysOutlet", "Local Output Driver", 0, WDriverPanel.class, 0, null, sinkDriverAttribs, new Element[]{ outletModule });

    public static Element laproFilterService    = new Element("service", "Service", 0, WPluginServicePanel.class, 0, null, pluginServiceAttribs, new Element[]{ buildSourcePluginElement() });
    /**
     * The only pluginDriver. Its service takes a source-side plugin element, so plugins under it
     * may repeat, since that plugin element has flags 0.
     */
    public static Driver  laproFilterDriver     = new Driver("pluginDriver", "LaproFilter", "Laser Projector Filter", 0, WDriverPanel.class, 0, null, pluginDriverAttribs, new Element[]{ laproFilterService });

    // source system elements (DRVS)
    public static Element idnRTJack             = new Element("jack", "Jack", Element.SERVICETYPE_FLAG, WJackPanel.class, Element.ONLY_CHILD_FLAG, new Param[]{ serviceIDParam, serviceTypeParam }, jackAttribs, new Element[]{ buildSourcePluginElement() });
    public static Element idnRTTrunk            = new Element("trunk", "Trunk", 0, WTrunkPanel.class, 0, new Param[]{ clientGroupParam_server }, trunkAttribs, new Element[]{ idnRTJack });
    public static Feed    idnRTServerFeed       = new Feed("IDN-RT", "IDN-RT Server", 0, WFeedPanel.class, 0, new Param[]{ portParam_rtServer }, feedAttribs, new Element[]{ idnRTTrunk });
    
    /**
     * Passes null child schemas, so this concealed feed is a leaf with no trunks under it.
     */
    public static Feed    idnPullServerFeed     = new Feed("pull", "IDN Pull Server", Element.CONCEALED_FLAG, WFeedPanel.class, 0, new Param[]{ addressParam }, feedAttribs, null);
    public static Driver  idnServerDriver       = new Driver("sourceDriver", "IDNServer", "IDN Server Driver", 0, WDriverPanel.class, 0, null, sourceDriverAttribs, new Element[]{ idnRTServerFeed, idnPullServerFeed });

    /**
     * In the reader chain, both the trunk and the jack carry DESIGNATED_FLAG, and the feed above
     * them is concealed.
     */
    public static Element idnReaderJack         = new Element("jack", "Jack", Element.DESIGNATED_FLAG, WJackPanel.class, Element.DESIGNATED_FLAG, new Param[]{ serviceIDParam_reader }, jackAttribs, new Element[]{ buildSourcePluginElement() });
    public static Element idnReaderTrunk        = new Element("trunk", "Trunk", Element.DESIGNATED_FLAG, WTrunkPanel.class, Element.ONLY_CHILD_FLAG, new Param[]{ anchorNumParam_reader }, trunkAttribs, new Element[]{idnReaderJack });
    public static Feed    idnReaderFeed         = new Feed("IDN", "IDN Reader", Element.CONCEALED_FLAG, WFeedPanel.class, 0, new Param[]{ pathParam }, feedAttribs, new Element[]{ idnReaderTrunk });

    public static Element wavReaderJack         = new Element("jack", "Jack", Element.DESIGNATED_FLAG, WJackPanel.class, Element.CONCEALED_FLAG, new Param[]{ mappingParam }, jackAttribs, new Element[]{ buildSourcePluginElement() });
    /**
     * Builds its attribute list inline, adding a "layout" attribute that no other element has; its
     * mod flags are 2.
     */
    public static Element wavReaderTrunk        = new Element("trunk", "Trunk", Element.DESIGNATED_FLAG, WTrunkPanel.class, 2, new Param[]{ profileParam }, new Attrib[]{ refNameAttrib, new Attrib("layout"), setupAttrib }, new Element[]{ wavReaderJack });
    public static Feed    wavReaderFeed         = new Feed("WAV", "WAV Reader", Element.CONCEALED_FLAG, WFeedPanel.class, 0, new Param[]{ pathParam }, feedAttribs, new Element[]{ wavReaderTrunk });

    /**
     * The three source drivers are single objects, and baseSystemElement lists them again below.
     */
    public static Driver  fileReaderDriver      = new Driver("sourceDriver", "FileReader", "File Reader Driver", 0, WDriverPanel.class, 0, null, sourceDriverAttribs, new Element[]{ idnReaderFeed, wavReaderFeed });

    public static Element inletJack             = new Element("jack", "Jack", 0, WJackPanel.class, 0, null, jackAttribs, new Element[]{ buildSourcePluginElement() });
    public static Element inletTrunk            = new Element("trunk", "Trunk", 0, WTrunkPanel.class, 0, null, trunkAttribs, new Element[]{ inletJack });
    public static Feed    pcmInletFeed          = new Feed("PCM", "PCM Feed", 0, WFeedPanel.class, 0, new Param[]{ deviceParam }, feedAttribs, new Element[]{ inletTrunk });
    public static Driver  sysInletDriver        = new Driver("sourceDriver", "SysInlet", "Local Input Driver", 0, WDriverPanel.class, 0, null, sourceDriverAttribs, new Element[]{ pcmInletFeed });

    // grouping elements ("nodes"); null entries separate groups of drivers
    public static Element sourceSystemElement   = new Element("sourceSystem", "Source System", 0, WGraphPanel.class, 0, null, null, new Element[]{ idnServerDriver, fileReaderDriver, sysInletDriver });
    /**
     * Lists nine entries: the three sink drivers, null, the filter driver, null, and then the same
     * three source-driver objects that sourceSystemElement holds. Code that iterates these
     * children must skip the null separators.
     */
    public static Element baseSystemElement     = new Element("baseSystem", "Base System", 0, WGraphPanel.class, 0, null, null, new Element[]{ idnClientDriver, fileWriterDriver, sysOutletDriver, null, laproFilterDriver, null, idnServerDriver, fileReaderDriver, sysInletDriver });

    // defines the pdcx 'root' node
    public static Element pdcxRootElement       = new Element(null, null, 0, null, 0, null, null, new Element[]{ sourceSystemElement, baseSystemElement });
    }
