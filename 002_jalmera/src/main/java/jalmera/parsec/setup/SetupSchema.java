/*
 * Builds a static tree of descriptors for the setup elements a configuration may contain. A root
 * holds a source system and a base system. These hold drivers, which hold modules or feeds, and
 * those lead down to services, trunks, jacks and self-nesting DSP plugins. Each Element stores an
 * element name, a display title, flag bits, the panel class that edits it, its parameters with
 * defaults and its attribute names; panels such as WDriverPanel read these back through the
 * getters. Param and Attrib instances are shared across many elements, several elements sit under
 * more than one parent, and the static fields rely on being initialized in declaration order.
 */
package jalmera.parsec.setup;

import jalmera.io.idn.IDNHelloConstants;

public class SetupSchema
{
  /**
   * Wraps one Item reference, fixed at construction; there is no setter.
   */
  public static class Handle
  {
    private Item item;

    public Handle( Item item )
    {
      this.item = item;
    }

    public Item getItem()
    {
      return item;
    }
  }

  /**
   * Describes one named setting: its name, a default value and a bit set read by the three is*
   * methods. The default may be null, and its type varies by param (Integer, String or Boolean
   * below), so callers of getDefaultValue must check its type.
   */
  public static class Param
  {
    private String      name;
    private Object      defaultValue;
    int flags;

    /**
     * These bits differ from the Element and Item bits: concealed is 0x002 here but 0x020 there,
     * so a flag int from one class cannot be reused for the other. Example: pathParam passes
     * 0x100|0x002 = 0x102, so isOutline and isConcealed return true and isMutable returns false.
     */
    private static final int OUTLINE_FLAG   = 0x100;
    private static final int CONCEALED_FLAG = 0x002;
    private static final int MUTABLE_FLAG   = 0x001;

    public Param( String name, Object defaultValue, int flags )
    {
      this.name       = name;
      this.defaultValue = defaultValue;
      this.flags      = flags;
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
      return ((flags & OUTLINE_FLAG) != 0);
    }

    public boolean isConcealed()
    {
      return ((flags & CONCEALED_FLAG) != 0);
    }

    public boolean isMutable()
    {
      return ((flags & MUTABLE_FLAG) != 0);
    }
  }

  /**
   * Names one attribute an element accepts; only the name is kept, with no default or flags.
   */
  public static class Attrib
  {
    private String name;

    public Attrib( String name )
    {
      this.name = name;
    }

    public String getName()
    {
      return name;
    }
  }

  /**
   * Tree node with the same flag layout as Element. It holds an arbitrary mode object and child
   * Items instead of mode flags and attributes. childItems is package-private, so code in this
   * package can assign it after construction.
   */
  public static class Item
  {
    private String      elementName;
    private String      title;
    private int         flags;
    private Class<?>    panelClass;
    private Object      mode;
    private Param[]     params;
    Item[]      childItems;


    /**
     * Only these four bits are tested; any other bits in flags are stored but ignored by the
     * getters.
     */
    private static final int SERVICETYPE_FLAG = 0x100;
    private static final int CONCEALED_FLAG   = 0x020;
    private static final int DESIGNATED_FLAG  = 0x010;
    private static final int ONLY_CHILD_FLAG  = 0x001;

    public Item( String elementName, String title, int flags,
      Class<?> panelClass, Object mode, Param[] params, Item[] childItems
    )
    {
      this.elementName = elementName;
      this.title       = title;
      this.flags       = flags;
      this.panelClass  = panelClass;
      this.mode        = mode;
      this.params      = params;
      this.childItems  = childItems;
    }

    public String getElementName()
    {
      return elementName;
    }

    public boolean isServiceType()
    {
      return ((flags & SERVICETYPE_FLAG) != 0);
    }

    public boolean isConcealed()
    {
      return ((flags & CONCEALED_FLAG) != 0);
    }

    public boolean isDesignated()
    {
      return ((flags & DESIGNATED_FLAG) != 0);
    }

    public boolean isOnlyChild()
    {
      return ((flags & ONLY_CHILD_FLAG) != 0);
    }

    public Class<?> getPanelClass()
    {
      return panelClass;
    }

    public Object getMode()
    {
      return mode;
    }

    public Param[] getParams()
    {
      return params;
    }

    public Item[] getChildItems()
    {
      return childItems;
    }

    /**
     * Yields the display title, and null when the title is null.
     */
    public String toString()
    {
      return title;
    }
  }

  /**
   * Schema node for one configuration element. flags drives the four is* tests, while modFlags is
   * stored unchanged and only handed back by getModFlags. childSchemas is package-private so the
   * plugin builders can make an element its own child after construction.
   */
  public static class Element
  {
    private String      name;
    private String      title;
    private int         flags;
    private Class<?>    panelClass;
    private int         modFlags;
    private Param[]     params;
    private Attrib[]    attribs;
    Element[]   childSchemas;

    /**
     * Same values as Item's bits. Example: idnClientService passes 0x100, so isServiceType is true
     * and the other three tests are false.
     */
    private static final int SERVICETYPE_FLAG = 0x100;
    private static final int CONCEALED_FLAG   = 0x020;
    private static final int DESIGNATED_FLAG  = 0x010;
    private static final int ONLY_CHILD_FLAG  = 0x001;

    public Element
    ( 
      String   name,
      String   title,
      int      flags,
      Class<?> panelClass,
      int      modFlags,
      Param[]  params,
      Attrib[] attribs,
      Element[]childSchemas
    )
    {
      this.name         = name;
      this.title        = title;
      this.flags        = flags;
      this.panelClass   = panelClass;
      this.modFlags     = modFlags;
      this.params       = params;
      this.attribs      = attribs;
      this.childSchemas = childSchemas;
    }

    public String getName()
    {
      return name;
    }

    public boolean isServiceType()
    {
      return ((flags & SERVICETYPE_FLAG) != 0);
    }

    public boolean isConcealed()
    {
      return ((flags & CONCEALED_FLAG) != 0);
    }

    public boolean isDesignated()
    {
      return ((flags & DESIGNATED_FLAG) != 0);
    }

    public boolean isOnlyChild()
    {
      return ((flags & ONLY_CHILD_FLAG) != 0);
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
     * The panels pass this title to their JLabel; the root element's title is null, so it returns
     * null there.
     */
    public String toString()
    {
      return title;
    }
  }

  /**
   * Element whose element name is always "module"; the constructor's first argument is kept as the
   * scheme, such as "IDN-RT", not as the name.
   */
  public static class Module extends Element
  {
    private String scheme;

    public Module( String scheme, String title, int flags, Class<?> panelClass,
      int modFlags, Param[] params, Attrib[] attribs, Element[] elements
    )
    {
      super("module", title, flags, panelClass, modFlags, params, attribs,
        elements
      );
      this.scheme = scheme;
    }

    public String getScheme()
    {
      return scheme;
    }
  }

  /**
   * Element whose element name is always "feed"; the first constructor argument becomes the
   * scheme, such as "WAV".
   */
  public static class Feed extends Element
  {
    private String scheme;

    public Feed( String scheme, String title, int flags, Class<?> panelClass,
      int modFlags, Param[] params, Attrib[] attribs, Element[] elements
    )
    {
      super("feed", title, flags, panelClass, modFlags, params, attribs,
        elements
      );
      this.scheme = scheme;
    }

    public String getScheme()
    {
      return scheme;
    }
  }

  /**
   * Element that keeps a caller-given element name (sinkDriver, sourceDriver or pluginDriver
   * below) and adds a driverID. WDriverPanel compares that ID against fixed strings to choose its
   * menu entries.
   */
  public static class Driver extends Element
  {
    private String driverID;

    public Driver( String name, String driverID, String title, int flags,
      Class<?> panelClass, int modFlags, Param[] params, Attrib[] attribs,
      Element[] elements
    )
    {
      super(name, title, flags, panelClass, modFlags, params, attribs,
        elements
      );
      this.driverID = driverID;
    }

    public String getDriverID()
    {
      return driverID;
    }
  }

  /**
   * Builds a new sink-side DSP plugin element that lists itself as its only child, so a plugin can
   * hold a plugin to any depth. The self-reference can only be made once the constructor has
   * returned, hence the later assignment. A recursive walk through getChildSchemas meets this
   * element again and again, so it must expand on demand or bound its depth. Each call returns a
   * fresh instance, so every service gets its own plugin node.
   */
  private static Element buildSinkPluginElement()
  {
    Element element = new Element
    (
      "plugin",
      "DSP",
      Element.ONLY_CHILD_FLAG,
      WSinkDSPPanel.class,
      0,
      null,
      null,
      null
    );
    element.childSchemas = new Element[] { element };
    return element;
  }

  /**
   * Same self-nesting plugin element for source-side services and jacks. It differs in having
   * ONLY_CHILD_FLAG clear and using WSourceDSPPanel.
   */
  private static Element buildSourcePluginElement()
  {
    Element element = new Element
    (
      "plugin",
      "DSP",
      0,
      WSourceDSPPanel.class,
      0,
      null,
      null,
      null
    );
    element.childSchemas = new Element[] { element };
    return element;
  }

  /**
   * The client and server clientGroup params share a name but not a default type: Integer 0 here,
   * the String "*" for the server.
   */
  public static Param clientGroupParam_client =
    new Param("clientGroup", Integer.valueOf(0), Param.MUTABLE_FLAG);

  public static Param portParam_pushClient =
    new Param("port", Integer.valueOf(7123), Param.MUTABLE_FLAG);

  public static Param clientGroupParam_server =
    new Param("clientGroup", "*", Param.MUTABLE_FLAG);

  /**
   * The default port comes from the IDN hello constant, so it follows that constant.
   */
  public static Param portParam_rtServer =
    new Param("port", Integer.valueOf(IDNHelloConstants.IDNVAL_HELLO_UDP_PORT), Param.MUTABLE_FLAG);

  /**
   * These reader params have null defaults and no flags set, so they are neither mutable, outline
   * nor concealed.
   */
  public static Param anchorNumParam_reader =
    new Param("anchorNum", null, 0);

  public static Param serviceIDParam_reader =
    new Param("serviceID", null, 0);

  /**
   * Outline and concealed but not mutable; shared by the writer module and both reader feeds, so a
   * change here reaches all three.
   */
  public static Param pathParam =   // file path
    new Param("path", null, Param.OUTLINE_FLAG|Param.CONCEALED_FLAG);

  /**
   * Shared by both IDN client modules and the pull server feed.
   */
  public static Param addressParam =
    new Param("address", null, Param.OUTLINE_FLAG|Param.CONCEALED_FLAG);

  /**
   * Flags 0x101: outline and mutable. Used by the sink module and the PCM feed.
   */
  public static Param deviceParam =
    new Param("device", "default", Param.OUTLINE_FLAG|Param.MUTABLE_FLAG);

  public static Param profileParam =
    new Param("profile", null, 0);

  public static Param mappingParam =
    new Param("mapping", null, 0);

  /**
   * Used by the client service, the writer track and the IDN-RT jack. The reader jack uses
   * serviceIDParam_reader instead, which has the same name but a null default and no flags.
   */
  public static Param serviceIDParam =
    new Param("serviceID", Integer.valueOf(0),
      Param.OUTLINE_FLAG|Param.MUTABLE_FLAG);

  public static Param serviceTypeParam =
    new Param("serviceType", null, 0);

  public static Param delayParam =
    new Param("delay", Integer.valueOf(0), Param.MUTABLE_FLAG);

  public static Param titleParam =
    new Param("title", "default", Param.MUTABLE_FLAG);

  public static Param overdubParam =
    new Param("overdub", Boolean.valueOf(false), Param.MUTABLE_FLAG);

  /**
   * Attrib objects are shared by reference across the arrays below; refNameAttrib carries the
   * attribute name "name".
   */
  public static Attrib refNameAttrib   = new Attrib("name");
  public static Attrib schemeAttrib    = new Attrib("scheme");
  public static Attrib patchAttrib     = new Attrib("patch");
  public static Attrib setupAttrib     = new Attrib("setup");
  public static Attrib rpcAttrib       = new Attrib("rpc");

  /**
   * The sink service, module and feed arrays hold the same three attributes in the same order.
   * They are separate public arrays, so writing into one leaves the others unchanged.
   */
  public static Attrib[] sinkServiceAttribs =
  {
    schemeAttrib,
    refNameAttrib,
    setupAttrib
  };

  public static Attrib[] moduleAttribs =
  {
    schemeAttrib,
    refNameAttrib,
    setupAttrib
  };

  /**
   * Plugin services accept patch and rpc on top of scheme, name and setup.
   */
  public static Attrib[] pluginServiceAttribs =
  {
    schemeAttrib,
    refNameAttrib,
    patchAttrib,
    setupAttrib,
    rpcAttrib
  };

  /**
   * Jacks take patch but no scheme.
   */
  public static Attrib[] jackAttribs =
  {
    refNameAttrib,
    patchAttrib,
    setupAttrib
  };

  public static Attrib[] trunkAttribs =
  {
    refNameAttrib,
    setupAttrib
  };

  public static Attrib[] feedAttribs =
  {
    schemeAttrib,
    refNameAttrib,
    setupAttrib
  };

  /**
   * The three driver arrays use driverID in place of scheme and have identical content.
   */
  public static Attrib driverIDAttrib = new Attrib("driverID");

  public static Attrib[] sourceDriverAttribs =
  {
    driverIDAttrib,
    refNameAttrib,
    setupAttrib
  };

  public static Attrib[] pluginDriverAttribs =
  {
    driverIDAttrib,
    refNameAttrib,
    setupAttrib
  };

  public static Attrib[] sinkDriverAttribs =
  {
    driverIDAttrib,
    refNameAttrib,
    setupAttrib
  };

  /**
   * Static fields are initialized top to bottom, so every Param, Attrib array and Element used
   * here must be declared above this point. A referenced field moved below its user would still be
   * null when the array is built. This one service element is shared by all three IDN client
   * modules.
   */
  public static Element idnClientService = new Element
  (
    "service",
    "Service",
    Element.SERVICETYPE_FLAG,
    WSinkServicePanel.class,
    0,
    new Param[]
    {
      delayParam,
      serviceIDParam
    },
    sinkServiceAttribs,
    new Element[]
    {
      buildSinkPluginElement()
    }
  );

  /**
   * The BRT and RT client modules differ only in scheme and title.
   */
  public static Element brtClientModule = new Module
  (
    "IDN-BRT",
    "IDN-BRT Client",
    0,
    WModulePanel.class,
    0,
    new Param[]
    {
      addressParam,
      delayParam
    },
    moduleAttribs,
    new Element[]
    {
      idnClientService
    }
  );

  public static Element rtClientModule = new Module
  (
    "IDN-RT",
    "IDN-RT Client",
    0,
    WModulePanel.class,
    0,
    new Param[]
    {
      addressParam,
      delayParam
    },
    moduleAttribs,
    new Element[]
    {
      idnClientService
    }
  );

  /**
   * The push client takes a port where the other client modules take an address.
   */
  public static Element pushClientModule = new Module
  (
    "push",
    "Push Client",
    0,
    WModulePanel.class,
    0,
    new Param[]
    {
      portParam_pushClient,
      delayParam
    },
    moduleAttribs,
    new Element[]
    {
      idnClientService
    }
  );

  /**
   * driverID "IDNClient" is the value WDriverPanel matches to add its server scan item.
   */
  public static Driver idnClientDriver = new Driver
  (
    "sinkDriver",
    "IDNClient",
    "IDN Client Driver",
    0,
    WDriverPanel.class,
    0,
    new Param[]
    {
      clientGroupParam_client,
      delayParam
    },
    sinkDriverAttribs,
    new Element[]
    {
      rtClientModule,
      brtClientModule,
      pushClientModule
    }
  );

  public static Element writerService = new Element
  (
    "service",
    "Track",
    Element.SERVICETYPE_FLAG,
    WSinkServicePanel.class,
    0,
    new Param[]
    {
      delayParam,
      serviceIDParam
    },
    sinkServiceAttribs,
    new Element[]
    {
      buildSinkPluginElement()
    }
  );

  /**
   * flags is CONCEALED_FLAG (0x020), so isConcealed is true. The value of DESIGNATED_FLAG, 0x010,
   * is passed as modFlags, which isDesignated does not read, so isDesignated is false for this
   * module.
   */
  public static Element writerModule = new Module
  (
    "IDN",
    "IDN Writer",
    Element.CONCEALED_FLAG,
    WModulePanel.class,
    Element.DESIGNATED_FLAG,
    new Param[]
    {
      pathParam,
      titleParam,
      overdubParam
    },
    moduleAttribs,
    new Element[]
    {
      writerService
    }
  );
  
  /**
   * A driver without params stores null rather than an empty array, so getParams callers must
   * check for null.
   */
  public static Driver fileWriterDriver = new Driver
  (
    "sinkDriver",
    "FileWriter",
    "File Writer Driver",
    0,
    WDriverPanel.class,
    0,
    null,
    sinkDriverAttribs,
    new Element[]
    {
      writerModule
    }
  );

  public static Element outletService = new Element
  (
    "service",
    "Service",
    0,
    WSinkServicePanel.class,
    0,
    new Param[]
    {
      delayParam
    },
    sinkServiceAttribs,
    new Element[]
    {
      buildSinkPluginElement()
    }
  );
  
  public static Element outletModule = new Module
  (
    "",
    "Sink Module",
    0,
    WModulePanel.class,
    0,
    new Param[]
    {
      deviceParam
    },
    moduleAttribs,
    new Element[]
    {
      outletService
    }
  );

  /**
   * driverID "SysOutlet" matches none of WDriverPanel's strings, so its panel adds no
   * driver-specific menu item.
   */
  public static Driver sysOutletDriver = new Driver
  (
    "sinkDriver",
    "SysOutlet",
    "Local Output Driver",
    0,
    WDriverPanel.class,
    0,
    null,
    sinkDriverAttribs,
    new Element[]
    {
      outletModule
    }
  );

  /**
   * Uses the source-side plugin builder and carries no params.
   */
  public static Element laproFilterService = new Element
  (
    "service",
    "Service",
    0,
    WPluginServicePanel.class,
    0,
    null,
    pluginServiceAttribs,
    new Element[]
    {
      buildSourcePluginElement()
    }
  );

  public static Driver laproFilterDriver = new Driver
  (
    "pluginDriver",
    "LaproFilter",
    "Laser Projector Filter",
    0,
    WDriverPanel.class,
    0,
    null,
    pluginDriverAttribs,
    new Element[]
    {
      laproFilterService
    }
  );

  /**
   * modFlags 1 is stored as given and surfaces only through getModFlags.
   */
  public static Element idnRTJack = new Element
  (
    "jack",
    "Jack",
    Element.SERVICETYPE_FLAG,
    WJackPanel.class,
    1,
    new Param[]
    {
      serviceIDParam,
      serviceTypeParam
    },
    jackAttribs,
    new Element[]
    {
      buildSourcePluginElement()
    }
  );

  public static Element idnRTTrunk = new Element
  (
    "trunk",
    "Trunk",
    0,
    WTrunkPanel.class,
    0,
    new Param[]
    { 
      clientGroupParam_server
    },
    trunkAttribs,
    new Element[]
    { 
      idnRTJack
    }
  );
  
  public static Feed idnRTServerFeed = new Feed
  (
    "IDN-RT",
    "IDN-RT Server",
    0,
    WFeedPanel.class,
    0,
    new Param[]
    {
      portParam_rtServer
    },
    feedAttribs,
    new Element[]
    {
      idnRTTrunk
    }
  );
  
  /**
   * Has no child schemas: getChildSchemas returns null here, not an empty array.
   */
  public static Feed idnPullServerFeed = new Feed
  (
    "pull",
    "IDN Pull Server",
    Element.CONCEALED_FLAG,
    WFeedPanel.class,
    0,
    new Param[]
    {
      addressParam
    },
    feedAttribs,
    null
  );

  public static Driver idnServerDriver = new Driver
  (
    "sourceDriver",
    "IDNServer",
    "IDN Server Driver",
    0,
    WDriverPanel.class,
    0,
    null,
    sourceDriverAttribs,
    new Element[]
    {
      idnRTServerFeed,
      idnPullServerFeed
    }
  );

  public static Element idnReaderJack = new Element
  (
    "jack",
    "Jack",
    Element.DESIGNATED_FLAG,
    WJackPanel.class,
    16,
    new Param[]
    {
      serviceIDParam_reader
    },
    jackAttribs,
    new Element[]
    {
      buildSourcePluginElement()
    }
  );

  public static Element idnReaderTrunk = new Element
  (
    "trunk",
    "Trunk",
    Element.DESIGNATED_FLAG,
    WTrunkPanel.class,
    1,
    new Param[]
    {
      anchorNumParam_reader
    },
    trunkAttribs,
    new Element[]
    { 
      idnReaderJack
    }
  );

  public static Feed idnReaderFeed = new Feed
  (
    "IDN",
    "IDN Reader",
    Element.CONCEALED_FLAG,
    WFeedPanel.class,
    0,
    new Param[]
    {
      pathParam
    },
    feedAttribs,
    new Element[]
    {
      idnReaderTrunk
    }
  );

  public static Element wavReaderJack = new Element
  (
    "jack",
    "Jack",
    Element.DESIGNATED_FLAG,
    WJackPanel.class,
    32,
    new Param[]
    {
      mappingParam
    },
    jackAttribs,
    new Element[]
    {
      buildSourcePluginElement()
    }
  );

  /**
   * Builds its own attribute array, inserting "layout" between name and setup, instead of reusing
   * trunkAttribs.
   */
  public static Element wavReaderTrunk = new Element
  (
    "trunk",
    "Trunk",
    Element.DESIGNATED_FLAG,
    WTrunkPanel.class,
    2,
    new Param[]
    {
      profileParam
    },
    new Attrib[]
    {
      refNameAttrib,
      new Attrib("layout"),
      setupAttrib
    },
    new Element[]
    {
      wavReaderJack
    }
  );

  public static Feed wavReaderFeed = new Feed
  (
    "WAV",
    "WAV Reader",
    Element.CONCEALED_FLAG,
    WFeedPanel.class,
    0,
    new Param[]
    {
      pathParam
    },
    feedAttribs,
    new Element[]
    {
      wavReaderTrunk
    }
  );

  public static Driver fileReaderDriver = new Driver
  (
    "sourceDriver",
    "FileReader",
    "File Reader Driver",
    0,
    WDriverPanel.class,
    0,
    null,
    sourceDriverAttribs,
    new Element[]
    {
      idnReaderFeed,
      wavReaderFeed
    }
  );

  public static Element inletJack = new Element
  (
    "jack",
    "Jack",
    0,
    WJackPanel.class,
    0,
    null,
    jackAttribs,
    new Element[]
    {
      buildSourcePluginElement()
    }
  );

  public static Element inletTrunk = new Element
  (
    "trunk",
    "Trunk",
    0,
    WTrunkPanel.class,
    0,
    null,
    trunkAttribs,
    new Element[]
    {
      inletJack
    }
  );

  public static Feed pcmInletFeed = new Feed
  (
    "PCM",
    "PCM Feed",
    0,
    WFeedPanel.class,
    0,
    new Param[]
    {
      deviceParam
    },
    feedAttribs,
    new Element[]
    {
      inletTrunk
    }
  );

  public static Driver sysInletDriver = new Driver
  (
    "sourceDriver",
    "SysInlet",
    "Local Input Driver",
    0,
    WDriverPanel.class,
    0,
    null,
    sourceDriverAttribs,
    new Element[]
    {
      pcmInletFeed
    }
  );

  /**
   * This and baseSystemElement reference the same three source driver objects, so each of those
   * drivers has two parents.
   */
  public static Element sourceSystemElement = new Element
  (
    "sourceSystem",
    "Source System",
    0,
    WGraphPanel.class,
    0,
    null,
    null,
    new Element[]
    {
      idnServerDriver,
      fileReaderDriver,
      sysInletDriver
    }
  );

  /**
   * The child array holds null entries between the sink drivers, the filter driver and the source
   * drivers, so anything iterating getChildSchemas here must skip nulls.
   */
  public static Element baseSystemElement = new Element
  (
    "baseSystem",
    "Base System",
    0,
    WGraphPanel.class,
    0,
    null,
    null,
    new Element[]
    {
      idnClientDriver,
      fileWriterDriver,
      sysOutletDriver,
      null,
      laproFilterDriver,
      null,
      idnServerDriver,
      fileReaderDriver,
      sysInletDriver
    }
  );

  /**
   * Root with no name, title or panel class; it only groups the two systems.
   */
  public static Element pdcxRootElement =
    new Element(null, null, 0, null, 0, null, null, new Element[]
  {
    sourceSystemElement,
    baseSystemElement
  });
}
