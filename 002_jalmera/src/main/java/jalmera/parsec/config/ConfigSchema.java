/*
 * Defines the fixed tree of XML element schemas for the configuration script. Each Element node
 * records its tag name, GUI title, flag bits, editor panel class, modification-handler bits,
 * allowed params and attribs, and the child schemas allowed beneath it. The static fields are
 * built bottom-up during class initialization, in textual order, so each parent can reference
 * children that already exist; the chain ends in pdcxRootElement, whose two children are the
 * source and render system elements. Recursive plugin and branch nesting is wired by patching
 * childSchemas after construction, which makes the graph cyclic, and filter drivers also register
 * their FilterSpecs in the shared static filterSpecList.
 */
package jalmera.parsec.config;

import jalmera.io.idn.IDNHelloConstants;
import jalmera.parsec.remote.WTransformDialog;
import jalmera.parsec.remote.WUGCDialog;

import java.util.ArrayList;

/*
 *	Xml element schema
 */
public class ConfigSchema
{
	/**
	 * Describes one named parameter an element may carry: its value metadata, which supplies the
	 * default, and a bit set tested by the is* accessors.
	 */
	public static class Param
	{
		private String name;
		private SVMeta svMeta;

		/**
		 * Bit set built from the three constants below. For example, OUTLINE_FLAG | MUTABLE_FLAG =
		 * 257 makes isOutline and isMutable true and isConcealed false. It is package-private, so
		 * other code in this package can change it after construction.
		 */
		int	flags;

		/**
		 * Param's bits differ from Element's (concealed is 1<<1 here but 1<<5 in Element), so flag
		 * values are not interchangeable between the two classes.
		 */
		private final static int OUTLINE_FLAG	= 1<<8;
		private final static int CONCEALED_FLAG	= 1<<1;	// hide param from GUI
		private final static int MUTABLE_FLAG	= 1<<0;	// param does not affect topology

		public String getName() { return name; }

		public SVMeta getMeta() { return svMeta; }
		/**
		 * Returns null when the param has no metadata, as with localAddress, pushAddress and the
		 * name params, so callers must handle a missing default.
		 */
		public Object getDefaultValue() {
			return svMeta != null ? svMeta.getDefaultValue() : null;
		}

		public boolean isOutline() { return (flags & OUTLINE_FLAG) != 0; }
		public boolean isConcealed() { return (flags & CONCEALED_FLAG) != 0; }
		public boolean isMutable() { return (flags & MUTABLE_FLAG) != 0; }

		public Param(String name,SVMeta svMeta,int flags)
		{
			this.name = name;
			this.svMeta = svMeta;
			this.flags = flags;
		}
	}

	/**
	 * Names an XML attribute an element accepts; unlike Param it carries no metadata or flags.
	 */
	public static class Attrib
	{
		private String name;

		public String getName() { return name; }
		public Attrib(String name) { this.name = name; }
	}

	/**
	 * Schema node for one XML tag; the graph of these nodes, joined through childSchemas, states
	 * which tags may nest inside which.
	 */
	public static class Element
	{
		private String name;
		private String title;

		/**
		 * Private, so it is read only through the three accessors below; the bits between 1<<0 and
		 * 1<<4 have no accessor here.
		 */
		private int flags;
		private final static int CONCEALED_FLAG		= 1<<5;	// hide element from GUI
		private final static int	DESIGNATED_FLAG	= 1<<4;	// is designated to remote ctl (immutable)
		private final static int ONLY_CHILD_FLAG	= 1<<0;	// is only child tag of parent

		public boolean isConcealed() { return (flags & CONCEALED_FLAG) != 0; }
		public boolean isDesignated() { return (flags & DESIGNATED_FLAG) != 0; }
		public boolean isOnlyChild() { return (flags & ONLY_CHILD_FLAG) != 0; }

		private Class<?> panelClass;

		private int modFlags;	// modification handler flags

		private Param[] params;
		private Attrib[] attribs;
		/**
		 * Package-private and non-final so the plugin builders can wire cyclic references after
		 * construction. Entries may be null, as in the system elements, and getChildSchema skips
		 * them.
		 */
		Element[] childSchemas;

		/**
		 * Linear search by tag name that returns the first match, or null when childSchemas is
		 * null or nothing matches. Several children can share a name: under renderSystemElement
		 * three drivers are named sinkDriver, so getChildSchema("sinkDriver") yields
		 * idnClientDriver, the first in array order.
		 */
		public Element getChildSchema(String name)
		{
			int nSchemes = childSchemas == null ? 0 : childSchemas.length;
			for(int i = 0 ; i < nSchemes ; i++)
			{
				Element schema = childSchemas[i];
				if(schema != null && schema.getName().equals(name)) { return schema; }
			}
			return null;
		}
		public String getName() { return name; }
		public String getTitle() { return title; }
		public Class<?> getPanelClass() { return panelClass; }
		public int getModFlags() { return modFlags; }
		/**
		 * True only when every requested bit is set: with modFlags 6, hasModFlags(2) is true and
		 * hasModFlags(3) is false. A mask of 0 always yields true.
		 */
		public boolean hasModFlags(int flags)
		{ return (modFlags & flags) == flags; }
		public Param[] getParams() { return params; }
		public Attrib[] getAttribs() { return attribs; }
		public Element[] getChildSchemas() { return childSchemas; }

		/**
		 * Returns the GUI title, so the root element, whose title is null, yields null.
		 */
		@Override
		public String toString() { return title; }

		public Element(String name,String title,int flags,
				Class<?> panelClass,int modFlags,
				Param[] params,Attrib[] attribs,Element[] childSchemas)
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
	}

	/**
	 * Adds a list of type codes to an element; the services and jacks below pass sTypeAll,
	 * sTypeAudio or null.
	 */
	public static class TypedElement extends Element
	{
		private int[] types;	// for services and for jacks to restrict visibility

		public int[] getTypes() { return types; }

		public TypedElement(String name,int[] types,String title,int flags,
				Class<?> panelClass,int modFlags,
				Param[] params,Attrib[] attribs,Element[] childSchemas)
		{
			super(name,title,flags,panelClass,modFlags,params,attribs,childSchemas);
			this.types = types;
		}
	}

	/**
	 * Fixes the tag name to "service"; Jack, Module and Feed do the same with "jack", "module" and
	 * "feed".
	 */
	public static class Service extends TypedElement
	{
		public Service(int[] types,String title,int flags,
				Class<?> panelClass,int modFlags,Param[] params,
				Attrib[] attribs,Element[] childSchemas)
		{
			super("service",types,title,flags,panelClass,modFlags,
					params,attribs,childSchemas);
		}
	}

	public static class Jack extends TypedElement
	{
		public Jack(int types[],String title,int flags,
				Class<?> panelClass,int modFlags,Param[] params,
				Attrib[] attribs,Element[] childSchemas)
		{
			super("jack",types,title,flags,panelClass,modFlags,
					params,attribs,childSchemas);
		}
	}

	/**
	 * Adds a style string next to the tag name, such as "IDN-RT", "IDN", "PCM" or "WAV" for the
	 * modules and feeds below.
	 */
	public static class StyledElement extends Element
	{
		private String style;

		public String getStyle() { return style; }

		public StyledElement(String name,String style,String title,int flags,
				Class<?> panelClass,int modFlags,Param[] params,
				Attrib[] attribs,Element[] childSchemas)
		{
			super(name,title,flags,panelClass,modFlags,params,attribs,childSchemas);
			this.style = style;
		}
	}

	public static class Module extends StyledElement
	{
		public Module(String style,String title,int flags,
				Class<?> panelClass,int modFlags,Param[] params,
				Attrib[] attribs,Element[] childSchemas)
		{
			super("module",style,title,flags,panelClass,modFlags,
					params,attribs,childSchemas);
		}
	}

	public static class Feed extends StyledElement
	{
		public Feed(String style,String title,int flags,
				Class<?> panelClass,int modFlags,Param[] params,
				Attrib[] attribs,Element[] childSchemas)
		{
			super("feed",style,title,flags,panelClass,modFlags,
					params,attribs,childSchemas);
		}
	}

	/**
	 * Element that also carries a driver ID such as "IDNClient"; its tag name varies between
	 * sinkDriver, sourceDriver and filterDriver.
	 */
	public static class Driver extends Element
	{
		private String driverID;

		public String getDriverID() { return driverID; }

		/**
		 * Private, so instances come only from ConfigSchema's own static fields and nested
		 * subclasses.
		 */
		private Driver(String name,String driverID,String title,int flags,
				Class<?> panelClass,int modFlags,Param[] params,
				Attrib[] attribs,Element[] childSchemas)
		{
			super(name,title,flags,panelClass,modFlags,params,attribs,childSchemas);
			this.driverID = driverID;
		}
	}

	public static class FilterDriver extends Driver
	{
		private FilterSpec[] filterSpecs;
		public FilterSpec[] getFilterSpecs() { return filterSpecs; }

		// register filters
		private FilterDriver setFilterSpecs(FilterSpec[] specs)
		{
			// A null array registers nothing and leaves filterSpecs null.
			int nSpecs = specs == null ? 0 : specs.length;
			for(int i = 0 ; i < nSpecs ; i++)
			{
				// Gives each spec a reference to the driver that owns it; every entry must be
				// non-null, since its driver field is written here.
				specs[i].driver = this;
				filterSpecList.add(specs[i]);
			}
			filterSpecs = specs;
			// Returns this so the call can be chained onto the constructor inside a static field
			// initializer, as laproKitDriver does.
			return this;
		}

		/**
		 * Tag name and attribs are fixed, with no params and no flags. filterDriverAttribs is a
		 * static field, so it must be initialized before any FilterDriver is built, which its
		 * position above laproKitDriver ensures.
		 */
		private FilterDriver(String driverID,String title,Element[] childSchemas)
		{ super("filterDriver",driverID,title,0,WFilterDriverPanel.class,0,null,filterDriverAttribs,childSchemas); }
	}

	public static interface TypeStyle	// serves as a switch expression for only-child (plugin)
	{ public int[] getTypes(); }

	/**
	 * Returns a fresh DSP plugin schema on each call, so every sink service gets its own instance.
	 */
	private static Element buildSinkPluginElement()
	{
// Plugin (loop):
		Element plugin = new Element(
			"plugin","DSP",Element.ONLY_CHILD_FLAG,
			WSinkDSPPanel.class,0,
			null,
			new Attrib[]{ styleAttrib,rpcAttrib },
			null
		);
		// Listing the plugin as its own child allows nested plugin chains of any depth. Code that
		// walks childSchemas recursively must stop on revisits or it will not end.
		plugin.childSchemas = new Element[]{ plugin }; // self-reference

		return plugin;
	}

	/**
	 * Builds a fresh plugin/branch pair on each call: a plugin may hold plugins or a branch, and a
	 * branch holds plugins, forming a two-node cycle. Only the plugin is returned; the branch is
	 * reachable through its childSchemas.
	 */
	private static Element buildSourcePluginElement()
	{
// Branch (loop):
		Element branch = new Element(
			"branch","Branch",0,
			WBranchPanel.class,0,
			null,
			new Attrib[]{ patchAttrib },
			null
		);

// Plugin:
		Element plugin = new Element(
			"plugin","DSP",0,
			WSourceDSPPanel.class,0,
			null,
			new Attrib[]{ enabledAttrib,styleAttrib,
					patchAttrib,forkAttrib,rpcAttrib },
			null
		);
		// Unlike the sink plugin, this one carries no ONLY_CHILD_FLAG.
		plugin.childSchemas = new Element[]{ plugin,branch };
		branch.childSchemas = new Element[]{ plugin };
		return plugin;
	}

	/**
	 * Global registry filled during class initialization by setFilterSpecs. It is declared above
	 * laproKitDriver so that it already exists when that driver registers its three specs;
	 * otherwise add would be called on a null list.
	 */
	public static ArrayList<FilterSpec> filterSpecList = new ArrayList<FilterSpec>();

	/**
	 * Each typed element that uses this array receives the same instance, so altering its contents
	 * changes the types of all of them.
	 */
	public static int[] sTypeAll = { 4,5,8,128,132,-1 };
	public static int[] sTypeAudio = { 132 };

// Services:
	public static Param clientGroupParam_client = new Param("clientGroup",new SVInteger(0,0,15),Param.MUTABLE_FLAG);
	/**
	 * Same param name as clientGroupParam_client but with a string default; the server trunk uses
	 * this one and the client driver uses the integer variant.
	 */
	public static Param clientGroupParam_server = new Param("clientGroup",new SVString("*"),Param.MUTABLE_FLAG);

	public static Param localAddressParam = new Param("localAddress",null,Param.MUTABLE_FLAG);

	/**
	 * The two remoteAddress variants differ only in the default port given to SVSockAddr: one
	 * comes from IDNHelloConstants and the other is fixed at 7272.
	 */
	public static Param remoteAddressParam_idn = new Param("remoteAddress",new SVSockAddr(IDNHelloConstants.IDNVAL_HELLO_UDP_PORT),Param.MUTABLE_FLAG);
	public static Param remoteAddressParam_lsn = new Param("remoteAddress",new SVSockAddr(7272),Param.MUTABLE_FLAG);

	public static Param pushAddressParam = new Param("pushAddress",null,Param.MUTABLE_FLAG);
	/**
	 * Concealed and outline but, unlike pushAddressParam, not mutable.
	 */
	public static Param pullAddressParam = new Param("pullAddress",null,Param.CONCEALED_FLAG | Param.OUTLINE_FLAG);

	public static Param unitNameParam = new Param("unitName",null,Param.OUTLINE_FLAG | Param.MUTABLE_FLAG);
	public static Param unitIDParam_idn = new Param("unitID",new SVIDNUnitID(),Param.OUTLINE_FLAG | Param.MUTABLE_FLAG);
	public static Param serviceNameParam = new Param("serviceName",null,Param.OUTLINE_FLAG | Param.MUTABLE_FLAG);
	public static Param serviceIDParam = new Param("serviceID",new SVInteger(0,0,255),Param.OUTLINE_FLAG | Param.MUTABLE_FLAG);

// *this should be a computable value	-> IDNClient
	public static Param serviceIDParam_auto = new Param("serviceID",new SVInteger(1,255),Param.OUTLINE_FLAG | Param.MUTABLE_FLAG);

	/**
	 * Same name and metadata as serviceIDParam but with no flags, so on the reader jack it is
	 * neither outline nor mutable.
	 */
	public static Param serviceIDParam_reader = new Param("serviceID",new SVInteger(0,0,255),0);
	public static Param msDelayParam = new Param("msDelay",new SVInteger(0),Param.MUTABLE_FLAG);

	public static Param oneWayParam = new Param("oneWay",new SVBoolean(false),Param.MUTABLE_FLAG);

	public static Param pathParam = new Param("path",null,Param.CONCEALED_FLAG | Param.OUTLINE_FLAG);
	public static Param titleParam = new Param("title",null,Param.MUTABLE_FLAG);
	/**
	 * Carries no MUTABLE_FLAG, unlike titleParam and plainStreamParam beside it.
	 */
	public static Param overdubParam = new Param("overdub",new SVBoolean(false),0);
	public static Param plainStreamParam = new Param("plainStream",new SVBoolean(false),Param.MUTABLE_FLAG);

// Only-child tags:
	public static Param trackNameParam = new Param("trackName",null,Param.OUTLINE_FLAG | Param.MUTABLE_FLAG);
	/**
	 * These three have neither metadata nor flags, so getDefaultValue returns null and every is*
	 * accessor returns false.
	 */
	public static Param anchorNumParam = new Param("anchorNum",null,0);
	public static Param profileParam = new Param("profile",null,0);
	public static Param mappingParam = new Param("mapping",null,0);

// Utility:
	public static Param unitIDParam_lsn = new Param("unitID",new SVLSNUnitID(),Param.OUTLINE_FLAG | Param.MUTABLE_FLAG);

	public static Param captureNameParam = new Param("captureName",null,Param.OUTLINE_FLAG | Param.MUTABLE_FLAG);
	public static Param captureIDParam = new Param("captureID",new SVInteger(0,0,255),Param.OUTLINE_FLAG | Param.MUTABLE_FLAG);

// Attribs:
	public static Attrib refNameAttrib = new Attrib("name");
	public static Attrib styleAttrib = new Attrib("style");
	public static Attrib patchAttrib = new Attrib("patch");
	public static Attrib forkAttrib = new Attrib("fork");
	public static Attrib setupAttrib = new Attrib("setup");
	public static Attrib rpcAttrib = new Attrib("rpc");
	public static Attrib enabledAttrib = new Attrib("enabled");

// Generic inlays
	public static Attrib[] sinkServiceAttribs = new Attrib[]{ refNameAttrib,styleAttrib,setupAttrib };
	/**
	 * Same contents as sinkServiceAttribs but a separate array, so either can change without
	 * affecting the other.
	 */
	public static Attrib[] moduleAttribs = new Attrib[]{ refNameAttrib,styleAttrib,setupAttrib };
	public static Attrib[] filterServiceAttribs = new Attrib[]{ refNameAttrib,styleAttrib,patchAttrib,setupAttrib };

	public static Attrib[] jackAttribs = new Attrib[]{ enabledAttrib,refNameAttrib,styleAttrib,patchAttrib,setupAttrib };
	public static Attrib[] trunkAttribs = new Attrib[]{ enabledAttrib,refNameAttrib,setupAttrib };
	public static Attrib[] feedAttribs = new Attrib[]{ enabledAttrib,refNameAttrib,styleAttrib,setupAttrib };

// Driver attribs:
	public static Attrib driverIDAttrib = new Attrib("driverID");
	public static Attrib[] sourceDriverAttribs = new Attrib[]{ driverIDAttrib,refNameAttrib,setupAttrib };
	/**
	 * Used by the FilterDriver constructor; it is the only driver attrib set that includes style,
	 * fork and rpc.
	 */
	public static Attrib[] filterDriverAttribs = new Attrib[]{ driverIDAttrib,refNameAttrib,styleAttrib,forkAttrib,setupAttrib,rpcAttrib };
	public static Attrib[] sinkDriverAttribs = new Attrib[]{ driverIDAttrib,refNameAttrib,setupAttrib };

// Sinks
	public static Element idnClientService = new Service(
		sTypeAll,"Service",0,
		WSinkServicePanel.class,WSinkServicePanel.MODFLAG_IDNCLIENT,
		new Param[]{ serviceIDParam,serviceNameParam,msDelayParam },
		sinkServiceAttribs,
		new Element[]{ buildSinkPluginElement() }
	);

	/**
	 * Forms the IDN client chain: idnClientDriver holds this module, which holds idnClientService,
	 * which holds a sink plugin.
	 */
	public static Element rtClientModule = new Module(
		"IDN-RT","IDN-RT Client",0,
		WModulePanel.class,WModulePanel.MODFLAG_IDNCLIENT,
		new Param[]{ unitNameParam,unitIDParam_idn,remoteAddressParam_idn,oneWayParam,msDelayParam },
		moduleAttribs,new Element[]{ idnClientService }
	);

	public static Driver idnClientDriver = new Driver(
		"sinkDriver","IDNClient","IDN Client Driver",0,
		WSinkDriverPanel.class,WSinkDriverPanel.MODFLAG_IDNCLIENT,
		new Param[]{ clientGroupParam_client,msDelayParam },
		sinkDriverAttribs,new Element[]{ rtClientModule }
	);

	/**
	 * Uses serviceIDParam_auto instead of serviceIDParam, and its modification flags are the
	 * literal 2 rather than a named panel constant.
	 */
	public static Element idnWriterService = new Service(
		sTypeAll,"Track",0,
		WSinkServicePanel.class,2,
		new Param[]{ serviceIDParam_auto,trackNameParam,msDelayParam },
		sinkServiceAttribs,
		new Element[]{ buildSinkPluginElement() }
	);

	public static Element idnWriterModule = new Module(
		"IDN","IDN Writer",0,
		WModulePanel.class,WModulePanel.MODFLAG_IDNWRITER,
		new Param[]{ pathParam,overdubParam,titleParam,plainStreamParam },
		moduleAttribs,new Element[]{ idnWriterService }
	);

	/**
	 * Passes null params, so getParams returns null rather than an empty array; pcmOutletModule
	 * instead passes new Param[0]. Callers must handle both.
	 */
	public static Driver fileWriterDriver = new Driver(
		"sinkDriver","FileWriter","File Writer Driver",0,
		WSinkDriverPanel.class,WSinkDriverPanel.MODFLAG_WRITER,
		null,sinkDriverAttribs,new Element[]{ idnWriterModule }
	);

	public static Element pcmOutletService = new Service(
		sTypeAudio,"Service",0,
		WSinkServicePanel.class,0,
		new Param[]{ msDelayParam },
		sinkServiceAttribs,
		new Element[]{ buildSinkPluginElement() }
	);

	public static Element pcmOutletModule = new Module(
		"PCM","PCM Output",0,
		WModulePanel.class,0,new Param[0],
		moduleAttribs,new Element[]{ pcmOutletService }
	);

	/**
	 * Forms the local output chain: this driver, the PCM module, the audio-typed service and then
	 * a sink plugin.
	 */
	public static Driver sysOutletDriver = new Driver(
		"sinkDriver","SysOutlet","Local Output Driver",0,
		WSinkDriverPanel.class,0,
		null,sinkDriverAttribs,new Element[]{ pcmOutletModule }
	);

// Filters

// Note: filter services and drivers layout the same to filters and filter branches

// Filter-branch (labeled series of nested filters):
	public static Element filterBranch = new Element(
		"branch","Branch",0,
		WBranchPanel.class,0,
		null,
		new Attrib[]{ patchAttrib },new Element[]{ buildSourcePluginElement() }
	);

// Filter-service:
	public static Element filterService = new Service(
		null,"Service",0,
		WFilterServicePanel.class,0,
		null,
		filterServiceAttribs,new Element[]{ buildSourcePluginElement() }
	);

// Filter-driver:
	public static FilterDriver laproKitDriver = new FilterDriver(
		"LaproKit","Laser Projector Filter",
		new Element[]{ filterBranch,filterService }
	).setFilterSpecs(new FilterSpec[]
	{
		new FilterSpec("transform",new FilterSpec.LaneSpec(128,128),null,WTransformDialog.class),
		new FilterSpec("shutter",new FilterSpec.LaneSpec(128,128),null,null),
		new FilterSpec("UGC",new FilterSpec.LaneSpec(128,128),null,WUGCDialog.class)
	});

// Sources
	// Jacks
	public static Element idnRTJack = new Jack(sTypeAll,"Jack",0,
			WJackPanel.class,WJackPanel.MODFLAG_IDNSERVER,
			new Param[]{ serviceIDParam_auto },
			jackAttribs,new Element[]{ buildSourcePluginElement() });

	// Trunks
	public static Element idnRTTrunk = new Element("trunk","Trunk",0,WTrunkPanel.class,WTrunkPanel.MODFLAG_IDNSERVER,
			new Param[]{ clientGroupParam_server },
			trunkAttribs,new Element[]{ idnRTJack });

	// Feeds
	public static Feed idnRTServerFeed = new Feed("IDN-RT","IDN-RT Server",0,WFeedPanel.class,0,new Param[]{ localAddressParam },feedAttribs,new Element[]{ idnRTTrunk });
	/**
	 * Listed under both sourceSystemElement and renderSystemElement, so the same schema object
	 * appears in two places in the tree.
	 */
	public static Driver idnServerDriver = new Driver(
		"sourceDriver","IDNServer","IDN Server Driver",
		0,
		WSourceDriverPanel.class,WSourceDriverPanel.MODFLAG_IDNSERVER,
		null,sourceDriverAttribs,new Element[]{ idnRTServerFeed }
	);

	/**
	 * The reader jacks and trunks carry DESIGNATED_FLAG and null types, while their feeds carry
	 * CONCEALED_FLAG.
	 */
	public static Element idnReaderJack = new Jack(null,"Jack",Element.DESIGNATED_FLAG,
			WJackPanel.class,WJackPanel.MODFLAG_IDNREADER,
			new Param[]{ serviceIDParam_reader },
			jackAttribs,new Element[]{ buildSourcePluginElement() });

// *but for idn-rt validity, trunks/clientGroup needs to be computable -> IDNReader	!!!
	public static Element idnReaderTrunk = new Element("trunk","Trunk",Element.DESIGNATED_FLAG,
			WTrunkPanel.class,WTrunkPanel.MODFLAG_IDNREADER,
			new Param[]{ anchorNumParam },trunkAttribs,new Element[]{ idnReaderJack });

	public static Feed idnReaderFeed = new Feed(
			"IDN","IDN Reader",Element.CONCEALED_FLAG,
			WFeedPanel.class,0,
			new Param[]{ pathParam },
			feedAttribs,new Element[]{ idnReaderTrunk });

	public static Element wavReaderJack = new Jack(null,"Jack",Element.DESIGNATED_FLAG,
			WJackPanel.class,WJackPanel.MODFLAG_WAVREADER,
			new Param[]{ mappingParam },
			jackAttribs,new Element[]{ buildSourcePluginElement() });

	/**
	 * The only element with a "layout" attribute, created inline rather than as a shared field.
	 */
	public static Element wavReaderTrunk = new Element("trunk","Trunk",Element.DESIGNATED_FLAG,
			WTrunkPanel.class,WTrunkPanel.MODFLAG_WAVREADER,
			new Param[]{ profileParam },
			new Attrib[]{ refNameAttrib,new Attrib("layout"),setupAttrib },
			new Element[]{ wavReaderJack });

	public static Feed wavReaderFeed = new Feed("WAV","WAV Reader",Element.CONCEALED_FLAG,
			WFeedPanel.class,0,new Param[]{ pathParam },
			feedAttribs,new Element[]{ wavReaderTrunk });

	/**
	 * Holds two feeds that share the tag "feed" and differ by style ("IDN" and "WAV"), so
	 * getChildSchema("feed") returns idnReaderFeed.
	 */
	public static Driver fileReaderDriver = new Driver(
		"sourceDriver","FileReader","File Reader Driver",
		0,
		WSourceDriverPanel.class,WSourceDriverPanel.MODFLAG_READER,
		null,sourceDriverAttribs,new Element[]{ idnReaderFeed,wavReaderFeed }
	);

	public static Element inletJack = new Jack(sTypeAudio,"Jack",0,
			WJackPanel.class,0,null,jackAttribs,
			new Element[]{ buildSourcePluginElement() });

	public static Element inletTrunk = new Element("trunk","Trunk",0,WTrunkPanel.class,0,null,trunkAttribs,new Element[]{ inletJack });

	/**
	 * Passes an empty Param array, where the drivers around it pass null.
	 */
	public static Feed pcmInletFeed = new Feed("PCM","PCM Feed",0,WFeedPanel.class,0,new Param[]{},feedAttribs,new Element[]{ inletTrunk });
	public static Driver sysInletDriver = new Driver(
		"sourceDriver","SysInlet","Local Input Driver",
		0,
		WSourceDriverPanel.class,0,
		null,sourceDriverAttribs,new Element[]{ pcmInletFeed }
	);

// Utility
	public static Element idnCapture = new TypedElement(
		"capture",sTypeAll,"Capture",0,WJackPanel.class,WJackPanel.MODFLAG_COLLECTOR,
		new Param[]{ captureIDParam,captureNameParam },
		jackAttribs,new Element[]{ buildSourcePluginElement() }
	);

	/**
	 * A StyledElement with tag "listener" rather than a Feed; its modification flags are the
	 * literal 4096.
	 */
	public static Element rtListener = new StyledElement(
		"listener","IDN-RT","IDN-RT Listener",0,
		WFeedPanel.class,4096,
		new Param[]{ unitNameParam,unitIDParam_lsn,remoteAddressParam_lsn },
		new Attrib[]{ enabledAttrib,refNameAttrib,styleAttrib,setupAttrib },
		new Element[]{ idnCapture }
	);

	/**
	 * Accepts only the name attribute and reaches idnCapture through rtListener.
	 */
	public static Element idnCollector = new Element("collector","IDN Collector",0,WCollectorPanel.class,0,null,new Attrib[]{ refNameAttrib },new Element[]{ rtListener });

// PDCX script syntax tree:
	public static Element sourceSystemElement = new Element(
		"sourceSystem","Source System",0,
		WSystemPanel.class,0,null,null,
		new Element[]{ idnServerDriver,sysInletDriver,fileReaderDriver,null,idnCollector }
	);

	/**
	 * getChildSchema skips the null slots. The last two drivers are the same instances that
	 * sourceSystemElement holds.
	 */
	public static Element renderSystemElement = new Element(
		"renderSystem","Render System",0,
		WSystemPanel.class,0,null,null,
		new Element[]{
			idnClientDriver,fileWriterDriver,sysOutletDriver,
			null,laproKitDriver,null,idnServerDriver,sysInletDriver
		}
	);

	/**
	 * The root has a null name and title, so it must never sit in a childSchemas array that
	 * getChildSchema searches, because the equals call there needs a non-null name. Lookups start
	 * from here with "sourceSystem" or "renderSystem".
	 */
	public static Element pdcxRootElement = new Element(
		null,null,0,
		null,0,null,null,
		new Element[]{ sourceSystemElement,renderSystemElement }
	);
}
