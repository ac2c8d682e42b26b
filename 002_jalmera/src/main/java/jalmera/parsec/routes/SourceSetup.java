/*
 * Holds a tree of source setup data: a Feed located by URI owns trunks, each trunk owns jacks, and
 * jacks and plugins carry a Routing that can hold further plugins. Every node extends Element,
 * which keeps an insertion-ordered map of setup arguments, an RPC argument and an agent that
 * receives invoke adapters and forwarded calls. Setup strings given to addTrunk and addJack are
 * parsed by parseSetupArg through a SetupArgIO callback. getSetupArgs writes the map back out
 * through SetupArgIO.writeParam. SourceSetup itself only wraps the single Feed built by its
 * constructor.
 */
package jalmera.parsec.routes;

import jalmera.parsec.ParsecException;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class SourceSetup
{
	public static class Element
	{
		/**
		 * May be null or whatever map a constructor received; putSetupArg creates an
		 * insertion-ordered map on first use, and every reader treats null as having no arguments.
		 */
		private Map<String, String> setupMap;
		private String rpcArg;
		/**
		 * Created with the element, so adapters and forwarded calls have an agent from
		 * construction on; the package-private getter exposes it.
		 */
		private LocalObjectAgent objectAgent = new LocalObjectAgent();

		LocalObjectAgent getObjectAgent () {
			return objectAgent;
		}

		public Element () {
			setupMap = null;
		}

		public Element (Map<String, String> setupMap) {
			this.setupMap = setupMap;
		}

		public Element (String rpcArg) {
			this.rpcArg = rpcArg;
		}

		public Element (Map<String, String> setupMap, String rpcArg) {
			this.setupMap = setupMap;
			this.rpcArg = rpcArg;
		}

		public String getSetupArg (String argName) {
			return setupMap == null ? null : setupMap.get(argName);
		}

		public void putSetupArg (String name, String value) {
			if (setupMap == null)
				setupMap = new LinkedHashMap<String, String>();
			setupMap.put(name, value);
		}

		/**
		 * Returns null rather than an empty string when there are no arguments; otherwise each
		 * entry is written through SetupArgIO.writeParam in map iteration order.
		 */
		public String getSetupArgs () {
			String result = null;
			if (setupMap != null && (setupMap.size() != 0)) {
				StringBuilder s = new StringBuilder();
				for (Map.Entry<String, String> entry : setupMap.entrySet()) {
					SetupArgIO.writeParam(s, entry.getKey(), entry.getValue());
				}
				result = s.toString();
			}
			return result;
		}

		public String getRPCArg () {
			return rpcArg;
		}

		/**
		 * Stores the new argument and also forwards it to the agent at once, so the agent sees
		 * every update made through this method.
		 */
		public void updateRPCArg (String arg) {
			rpcArg = arg;

			// Make sure an agent exists before forwarding the call to it.
			if (objectAgent == null)
				objectAgent = new LocalObjectAgent();

			objectAgent.fwdCall(arg);
		}

		/**
		 * Null adapters are ignored; this method and removeInvokeAdapter both lock on the element.
		 */
		public synchronized void addInvokeAdapter (RPCInvokeAdapter adapter) {
			if (adapter == null)
				return;
			if (objectAgent == null)
				objectAgent = new LocalObjectAgent();

			objectAgent.addRPCInvokeAdapter(adapter);
		}

		public synchronized void removeInvokeAdapter (RPCInvokeAdapter adapter) {
			if (adapter == null)
				return;
			if (objectAgent != null)
				objectAgent.removeRPCInvokeAdapter(adapter);
		}

	}

	/**
	 * Returns an empty map for a null argument and null when readArg throws ParsecException, so
	 * callers may get null. A repeated name keeps its first position but takes the last value.
	 */
	public static Map<String, String> parseSetupArg (String arg) {
		final Map<String, String> setupMap = new LinkedHashMap<String, String>();

		if (arg == null)
			return setupMap;
		
		try {
			SetupArgIO.readArg(
				arg,
				new SetupArgIO () {
					Map<String, String> setupMap;

					// Stores the target map and returns this, so the callback can be built and
					// passed to readArg in one expression.
					public SetupArgIO init (Map<String, String> map) {
						setupMap = map;
						return this;
					}
					
					@Override
					public void processParam (String name, String value) {
						setupMap.put(name, value);
					}
				}.init(setupMap)
			);
		}
		catch (ParsecException pex) {
			return null;
		}

		return setupMap;
	}

	public static class Routing
	{
		public boolean enabled;
		public String patch;
		public ArrayList<Plugin> plugins = new ArrayList<Plugin>();

		public Routing () {
		}
	}

	public static class Plugin extends Element
	{
		public String driverID;
		public String scheme;
		public String setupArg;
		public Routing routing = new Routing();

		/**
		 * New plugins start enabled with an empty patch string, not null.
		 */
		public Plugin (String rpcArg) {
			super (rpcArg);
			routing.enabled = true;
			routing.patch = "";
		}

		public Plugin () {
			this (null);
		}

		/**
		 * Clears the driver ID, scheme and setup argument, leaving routing and inherited element
		 * state as they are.
		 */
		public void setTransparent () {
			driverID = null;
			scheme = null;
			setupArg = null;
		}
	}

	public static class Jack extends Element
	{
		public String jackName;
		public String comment;
		public int serviceType;
		public Routing routing;

		public Jack (String jackName, Map<String, String> setupMap) {
			super (setupMap);
			this.jackName = jackName;
			routing = new Routing();
			routing.enabled = true;
			// Jacks start enabled with a null patch, unlike plugins, which start with an empty
			// one.
			routing.patch = null;
		}

		public Jack (String jackName) {
			this (jackName, null);
		}
	}

	public static class Trunk extends Element
	{
		public boolean enabled;
		public String trunkName;
		public String layout;
		public String label;
		public long durationMS;
		public ArrayList<Jack> jacks = new ArrayList<Jack>();

		/**
		 * Trunks start disabled; a null setup map is accepted.
		 */
		public Trunk (String trunkName, Map<String, String> setupMap) {
			super (setupMap);
			this.trunkName = trunkName;
			enabled = false;
		}

		public Jack addJack (String jackName, String setupArg) {
			// If setupArg fails to parse, the jack simply starts with no setup arguments.
			Jack jack = new Jack (jackName, parseSetupArg(setupArg));
			jacks.add(jack);
			return jack;
		}

		public Jack addJack (String jackName) {
			return addJack(jackName, null);
		}
	}

	public static class Feed extends Element
	{
		public String scheme;
		public URI absoluteURI;
		public ArrayList<Trunk> trunks = new ArrayList<Trunk>();
		public boolean originalPathFlag;
		public boolean absolutePathFlag;

		public Feed (URI absoluteURI) {
			this.absoluteURI = absoluteURI;
		}

		/**
		 * path must be non-null; its File.toURI form becomes the feed's URI.
		 */
		public Feed (String scheme, File path) {
			this.scheme = scheme;
			absoluteURI = path.toURI();
		}

		public Trunk addTrunk (String trunkName, String setupArg) {
			Trunk trunk = new Trunk (trunkName, parseSetupArg(setupArg));
			trunks.add(trunk);
			return trunk;
		}

		public Trunk addTrunk (String trunkName) {
			return addTrunk(trunkName, null);
		}
	}

	private Feed feed;

	public SourceSetup (URI absoluteURI) {
		feed = new Feed(absoluteURI);
	}

	public SourceSetup (String scheme, File path) {
		feed = new Feed(scheme, path);
	}

	public Feed getFeed () {
		return feed;
	}
}
