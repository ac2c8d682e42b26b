/*
 * Models a media source as a tree. One Feed holds trunks, each trunk holds jacks, and each jack's
 * Routing lists plugins that carry their own onward Routing. Every node extends Element, which
 * holds an ordered setup-argument map, an RPC argument and a LocalObjectAgent. That agent forwards
 * RPC changes and takes invoke-adapter registrations. Setup strings are parsed into maps with
 * SetupArgIO on the way in and written back with it by getSetupArgs.
 */
package jalmera.parsec.routes;

import jalmera.parsec.ParsecException;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

/**
 * This class describes a structure in which a media file can be set up: a feed
 * with its trunks, jacks and plugin routings.
 */
public class MediaSource {
	
	/**
	 * A map created here is a LinkedHashMap, so getSetupArgs writes entries in insertion order. A
	 * map passed to a constructor is kept as the same reference.
	 */
	public static class Element {
		private LocalObjectAgent objectAgent = new LocalObjectAgent();
		private Map<String,String> setupMap;
		private String rpcArg;
		
		LocalObjectAgent getObjectAgent() {
			return objectAgent;
		}
		
		public Element() {
				setupMap = null;
		}
		
		public Element(Map<String,String> setupMap) {
			this.setupMap = setupMap;
		}
		
		public Element(String rpcArg) {
			this.rpcArg = rpcArg;
		}
		
		public Element(Map<String,String> setupMap, String rpcArg) {
			this.setupMap = setupMap;
			this.rpcArg = rpcArg;
		}
		
		public String getSetupArg(String name) {
			if (setupMap == null)
				return null;
			return setupMap.get(name);
		}
		
		public void putSetupArg(String name, String value) {
			if (setupMap == null)
				setupMap = new LinkedHashMap<String,String> ();
			setupMap.put(name, value);
		}
		
		/**
		 * Returns null for both a missing map and an empty map. MediaProxyBuilder reads that as no
		 * setup attribute.
		 */
		public String getSetupArgs() {
			if (setupMap == null)
				return null;
			if (setupMap.size() == 0)
				return null;
			StringBuilder builder  = new StringBuilder();
			Iterator<Map.Entry<String,String>> iterator = setupMap.entrySet().iterator();
			while (iterator.hasNext()) {
				Entry<String,String> entry = iterator.next();
				SetupArgIO.writeParam(builder, entry.getKey(), entry.getValue());
			}
			return builder.toString();
		}
		
		public String getRPCArg() {
			return rpcArg;
		}
		
		/**
		 * Stores the new argument and then forwards it to every proxy attached to the agent. With
		 * no proxies attached, the call only stores it.
		 */
		public void updateRPCArg(String rpcArg) {
			this.rpcArg = rpcArg;
			if (objectAgent == null)
				objectAgent = new LocalObjectAgent();
			objectAgent.fwdCall(rpcArg);
		}
		
		/**
		 * The agent checks the selector, so an adapter whose selector is not a String or Integer
		 * makes this throw IllegalArgumentException.
		 */
		public synchronized void addInvokeAdapter(RPCInvokeAdapter rpcAdapter) {
			if (rpcAdapter == null)
				return;
			if (objectAgent == null)
				objectAgent = new LocalObjectAgent();
			objectAgent.addRPCInvokeAdapter(rpcAdapter);
		}

		public synchronized void removeInvokeAdapter(RPCInvokeAdapter rpcAdapter) {
			if (rpcAdapter == null)
				return;
			if (objectAgent == null)
				return;
			objectAgent.removeRPCInvokeAdapter(rpcAdapter);
		}
	}

	/**
	 * A bare Routing starts disabled; the Plugin and Jack constructors enable it. patch is used
	 * only when plugins is empty.
	 */
	public static class Routing {
		/**
		 * Plugins the route passes through, in order.
		 */
		public ArrayList<Plugin> plugins = new ArrayList<Plugin>();
		public String patch;
		public boolean enabled;
	}

	/**
	 * MediaProxyBuilder treats a plugin with a null or empty scheme as transparent: no element is
	 * emitted, and only its routing is passed through. setTransparent puts a plugin in that state.
	 */
	public static class Plugin extends Element {
		/**
		 * Routing that follows this plugin.
		 */
		public Routing routing = new Routing();
		
		public String driverID;
		public String scheme;
		public String setupArg;
		
		public Plugin() {
			this(null);
		}
		
		public Plugin(String rpcArg) {
			super(rpcArg);
			routing.enabled = true;
			// An empty patch, unlike a jack's null, makes a real plugin with no downstream plugins
			// emit patch=''. A transparent plugin in that state is dropped from its parent's list.
			routing.patch = "";
		}
		
		public void setTransparent() {
			driverID = null;
			scheme = null;
			setupArg = null;
		}
	}

	public static class Jack extends Element {
		/**
		 * Routing of this jack's service.
		 */
		public Routing routing;
		
		public String jackName;
		public int serviceType;
		public String comment;
		
		public Jack(String jackName, Map<String,String> setupMap) {
			super(setupMap);
			this.jackName = jackName;
			this.routing = new Routing();
			routing.enabled = true;
			// A null patch means a jack without plugins gets no patch attribute.
			routing.patch = null;
		}

		public Jack(String jackName) {
			this(jackName, null);
		}
	}

	public static class Trunk extends Element {
		public String trunkName;
		public String label;
		public String layout;
		public boolean enabled;
		/**
		 * If the media asset has a defined duration, it can be set like this, 
		 * otherwise the value is set to zero.
		 */
		public long durationMS;
		
		public ArrayList<Jack> jacks = new ArrayList<Jack>();
		
		/**
		 * Trunks start disabled and are skipped by MediaProxyBuilder until enabled is set.
		 */
		public Trunk(String trunkName, Map<String,String> setupMap) {
			super(setupMap);
			this.trunkName = trunkName;
			enabled = false;
		}

		/**
		 * parseSetupArg returns null for malformed text, which leaves the jack without a setup
		 * map. A null setupArg gives an empty map.
		 */
		public Jack addJack(String jackName, String setupArg) {
			Jack jack = new Jack(jackName, MediaSource.parseSetupArg(setupArg));
			jacks.add(jack);
			return jack;
		}

		public Jack addJack(String jackName) {
			return addJack(jackName, null);
		}
	}

	public static class Feed extends Element {
		public String scheme;
		public URI absoluteURI;
		public boolean originalPathFlag;		
		public boolean absolutePathFlag;		
		
		public ArrayList<Trunk> trunks = new ArrayList<Trunk>();
		
		public Feed(URI absoluteURI) {
			this.absoluteURI = absoluteURI;
		}
		
		/**
		 * File.toURI yields an absolute file: URI, so MediaProxyBuilder takes its FileReader
		 * branch for such feeds.
		 */
		public Feed(String scheme, File file) {
			this.scheme = scheme;
			this.absoluteURI = file.toURI();
		}

		public Trunk addTrunk(String trunkName, String setupArg) {
			Trunk trunk = new Trunk(trunkName, MediaSource.parseSetupArg(setupArg));
			trunks.add(trunk);
			return trunk;
		}

		public Trunk addTrunk(String trunkName) {
			return addTrunk(trunkName, null);
		}
	}
	
    private Feed feed;
	
    public MediaSource(URI uri) {
    	feed = new Feed(uri);
    }
	
    public MediaSource(String scheme, File file) {
		feed = new Feed(scheme, file);
    }
	
    public Feed getFeed() {
    	return feed;
    }
    
    /**
     * Returns an empty map for null input and null when SetupArgIO.readArg throws ParsecException.
     * Otherwise it returns the pairs in the order processParam receives them. A repeated key keeps
     * its first position but takes the last value, as LinkedHashMap.put does.
     */
    public static Map<String,String> parseSetupArg(String setupArg) {
		final LinkedHashMap<String,String> addMap = new LinkedHashMap<String,String> ();
		if (setupArg == null)
			return addMap;
		try {
		 // init returns the instance itself, so the target map can be handed to the anonymous
		 // class inline.
		 SetupArgIO.readArg(setupArg, new SetupArgIO() {
			Map<String,String> setupMap;
			public SetupArgIO init(Map<String,String> setupMap) {
				this.setupMap = setupMap;
				return this;
			}
			public void processParam(String key, String value) {
				setupMap.put(key, value);
			}}.init(addMap));
		} catch (ParsecException parsecExcept) {
			return null;
		}
		return addMap;
    }
}
