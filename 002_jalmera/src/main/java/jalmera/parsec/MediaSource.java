/*
 * Builds an in-memory tree that describes a media source: one Feed holds Trunks, each Trunk holds
 * Jacks, and Plugins carry their own Routing with a plugin list. Every node extends Element, which
 * keeps an ordered key/value setup map, an RPC argument string and a LocalObjectAgent that RPC
 * invoke adapters attach to. parseSetupArg turns setup strings into maps, and getSetupArgs turns
 * maps back into strings; both go through SetupArgIO. Children are added through Feed.addTrunk and
 * Trunk.addJack, which parse the setup string before building the node.
 */
package jalmera.parsec;

import jalmera.parsec.routes.LocalObjectAgent;
import jalmera.parsec.routes.RPCInvokeAdapter;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class MediaSource {

    /**
     * Shared base for every node. The setup map stays null until a value is put or a map is passed
     * in, while the agent is created eagerly.
     */
    public static class Element {

        private LocalObjectAgent objectAgent = new LocalObjectAgent();
        private Map<String, String> setupMap;
        private String rpcArg;

        public Element() {
            setupMap = null;
        }

        public Element(Map<String, String> setupMap) {
            this.setupMap = setupMap;
        }

        public Element(String rpcArg) {
            this.rpcArg = rpcArg;
        }

        public Element(Map<String, String> setupMap, String rpcArg) {
            this.setupMap = setupMap;
            this.rpcArg = rpcArg;
        }

        /**
         * Returns null both when no map exists and when the key is absent, so callers cannot tell
         * these two cases apart.
         */
        public String getSetupArg(String paramKey) {
            if (setupMap == null) {
                return null;
            } else {
                return setupMap.get(paramKey);
            }
        }

        public void putSetupArg(String paramKey, String argVal) {
            if (setupMap == null) {
                // A LinkedHashMap keeps insertion order, so getSetupArgs writes keys in the order
                // they were first put.
                setupMap = new LinkedHashMap<String, String>();
            }
            setupMap.put(paramKey, argVal);
        }

        /**
         * Serializes the map by appending each entry through SetupArgIO.writeParam in order. A
         * missing or empty map gives null rather than an empty string.
         */
        public String getSetupArgs() {
            if (setupMap == null) {
                return null;
            }
            if (setupMap.size() == 0) {
                return null;
            }
            StringBuilder xPatchArgSb = new StringBuilder();
            for (Map.Entry<String, String> ent : setupMap.entrySet()) {
                SetupArgIO.writeParam(xPatchArgSb, ent.getKey(), ent.getValue());
            }
            return xPatchArgSb.toString();
        }

        public String getRPCArg() {
            return rpcArg;
        }

        public LocalObjectAgent getObjectAgent() {
            return objectAgent;
        }

        /**
         * Stores the argument, then forwards it to the agent, recreating the agent first if it is
         * absent. A null argument is forwarded as well.
         */
        public void updateRPCArg(String rpcArg) {
            this.rpcArg = rpcArg;
            if (objectAgent == null) {
                objectAgent = new LocalObjectAgent();
            }
            objectAgent.fwdCall(rpcArg);
        }

        /**
         * Synchronized with removal. A null adapter is ignored, and the agent is created if absent
         * so the adapter always has a target.
         */
        public synchronized void addInvokeAdapter(RPCInvokeAdapter invokeAdapter) {
            if (invokeAdapter == null) {
                return;
            }
            if (objectAgent == null) {
                objectAgent = new LocalObjectAgent();
            }
            objectAgent.addRPCInvokeAdapter(invokeAdapter);
        }

        /**
         * When no agent exists there is nothing to remove from, so this returns early instead of
         * creating one.
         */
        public synchronized void removeInvokeAdapter(RPCInvokeAdapter invokeAdapter) {
            if (invokeAdapter == null) {
                return;
            }
            if (objectAgent == null) {
                return;
            }
            objectAgent.removeRPCInvokeAdapter(invokeAdapter);
        }
    }

    /**
     * Routing settings used by Plugin and Jack: a plugin list, a patch string and an enabled flag.
     * Only the list is initialized here.
     */
    public static class Routing {

        public ArrayList<MediaSource.Plugin> plugins;
        public String patch;
        public boolean enabled;

        public Routing() {
            plugins = new ArrayList<>();
        }
    }

    public static class Plugin extends Element {

        public MediaSource.Routing routing;
        public String pluginName;
        public String style;

        public Plugin() {
            this(null);
        }

        /**
         * Plugins start enabled with an empty patch string, unlike Jack, whose patch starts null.
         */
        public Plugin(String rpcArg) {
            super(rpcArg);
            routing = new MediaSource.Routing();
            routing.enabled = true;
            routing.patch = "";
        }

        /**
         * Clears the style and pushes a null RPC argument through updateRPCArg, so the agent also
         * receives null.
         */
        public void setTransparent() {
            style = null;
            updateRPCArg(null);
        }
    }

    public static class Jack extends Element {

        public String jackName;
        public int serviceType;
        public String comment;
        public MediaSource.Routing routing;

        /**
         * A null setupMap leaves the Element without a map until putSetupArg is called.
         */
        public Jack(String jackName, Map<String, String> setupMap) {
            super(setupMap);
            this.jackName = jackName;
            routing = new MediaSource.Routing();
            routing.enabled = true;
            routing.patch = null;
        }

        public Jack(String jackName) {
            this(jackName, null);
        }
    }

    public static class Trunk extends Element {

        public String trunkName;
        public ArrayList<MediaSource.Jack> jacks;
        public long durationMS;
        public String label;
        public String layout;
        public boolean enabled;

        /**
         * Trunks start disabled with an empty jack list.
         */
        public Trunk(String trunkName, Map<String, String> setupMap) {
            super(setupMap);
            this.trunkName = trunkName;
            jacks = new ArrayList<>();
            enabled = false;
        }

        /**
         * A null setupArg yields an empty map. If parseSetupArg rejects the string it returns
         * null, and the new Jack then has no map, so getSetupArg answers null for every key.
         */
        public MediaSource.Jack addJack(String jackName, String setupArg) {
            Map<String, String> setupMap = parseSetupArg(setupArg);
            MediaSource.Jack jack = new MediaSource.Jack(jackName, setupMap);
            jacks.add(jack);
            return jack;
        }

        public MediaSource.Jack addJack(String jackName) {
            return addJack(jackName, null);
        }
    }

    public static class Feed extends Element {

        public URI absoluteURI;
        public boolean originalPathFlag;
        public boolean absolutePathFlag;
        public String style;
        public ArrayList<MediaSource.Trunk> trunks;

        /**
         * Uses Element's no-argument constructor, so the feed starts with no setup map and no RPC
         * argument.
         */
        public Feed(URI absoluteURI) {
            trunks = new ArrayList<>();
            this.absoluteURI = absoluteURI;
        }

        public Feed(String style, File f) {
            trunks = new ArrayList<>();
            this.style = style;
            // Throws NullPointerException when f is null, since toURI is called on it.
            absoluteURI = f.toURI();
        }

        /**
         * Appends to trunks in call order; a null or malformed setup string is handled the same
         * way as in addJack.
         */
        public MediaSource.Trunk addTrunk(String trunkName, String setupArg) {
            Map<String, String> setupMap = parseSetupArg(setupArg);
            MediaSource.Trunk trunk = new MediaSource.Trunk(trunkName, setupMap);
            trunks.add(trunk);
            return trunk;
        }

        public MediaSource.Trunk addTrunk(String trunkName) {
            return addTrunk(trunkName, null);
        }
    }

    /**
     * The single Feed that both constructors create; getFeed exposes it directly for callers to
     * fill in.
     */
    private Feed feed;

    public MediaSource(URI uri) {
        feed = new Feed(uri);
    }

    public MediaSource(String style, File f) {
        feed = new Feed(style, f);
    }

    public Feed getFeed() {
        return feed;
    }

    /**
     * Returns an empty map for null input, a filled map for well-formed input, and null when
     * SetupArgIO.readArg throws IllegalArgumentException, so callers must handle three outcomes.
     */
    public static Map<String, String> parseSetupArg(String setupArg) {
        LinkedHashMap<String, String> setupArgMap = new LinkedHashMap<String, String>();
        if (setupArg == null) {
            return setupArgMap;
        }
        // Anonymous classes cannot declare constructors, so init hands in the target map and
        // returns this for use as the callback. readArg reports each key and value to
        // processParam.
        SetupArgIO setupArgIO = new SetupArgIO() {

            Map<String, String> setupMap;

            public SetupArgIO init(Map<String, String> setupMap) {
                this.setupMap = setupMap;
                return this;
            }

            @Override
            public void processParam(String paramKey, String argVal) {
                setupMap.put(paramKey, argVal);
            }
        }.init(setupArgMap);
        try {
            SetupArgIO.readArg(setupArg, setupArgIO);
            return setupArgMap;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
