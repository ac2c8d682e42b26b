/*
 * Holds one flow graph's XML text, its object gateways and the invoke handlers made for its
 * adapters, and leaves numbering and dispatch registration to the owning FlowManager. Each
 * ObjectGateway ties an object ID to a LocalObjectAgent and routes that object's remote calls and
 * adapter changes back into this graph. Adding an adapter creates a handler, records it under the
 * adapter in rpcHandlerMap and then registers it with the manager; removing undoes the two steps
 * in the same order. rpcHandlerMap is only read or changed while synchronized on itself.
 */
package jalmera.parsec.routes;

import jalmera.parsec.ParsecException;
import jalmera.parsec.ParsecTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class FlowGraph {
	/**
	 * Calls that arrive through the RemoteObjectProxy interface are tagged with objID and passed
	 * to the enclosing graph.
	 */
	class ObjectGateway implements RemoteObjectProxy {
		int objID;
		LocalObjectAgent objectAgent;

		ObjectGateway ( int objID, LocalObjectAgent objectAgent ) {
			this.objID = objID;
			this.objectAgent = objectAgent;
		}

		void attach() { objectAgent.addRemoteObjectProxy(this); }
		void detach() { objectAgent.removeRemoteObjectProxy(this); }

		public void fwdCallHandler ( FWDCallEvent event ) throws ParsecException {
			FlowGraph.this.remoteCallIssued(objID, event);
		}

		public void addRPCInvokeAdapter ( RPCInvokeAdapter adapter ) {
			FlowGraph.this.addRPCInvokeAdapter(objID, adapter);
		}

		public void removeRPCInvokeAdapter ( RPCInvokeAdapter adapter ) {
			FlowGraph.this.removeRPCInvokeAdapter(objID, adapter);
		}
	}

	private FlowManager flowManager;
	private String xmlString;

	private ArrayList<ObjectGateway> objectGatewayList = new ArrayList<ObjectGateway>();
	/**
	 * Each add passes the adapter's existing array to ParsecTools.arrayAdd, so repeated adds of
	 * one adapter share a single map entry.
	 */
	private HashMap<RPCInvokeAdapter, RPCInvokeHandler[]> rpcHandlerMap =
			new HashMap<RPCInvokeAdapter, RPCInvokeHandler[]>();

	long graphHandle = 0;

	FlowGraph ( FlowManager flowManager ) {
		this.flowManager = flowManager;
	}

	String getXML() { return xmlString; }

	int getNextPluginServiceNum() { return flowManager.getNextPluginServiceNum(); }
	int getNextObjectNum() { return flowManager.getNextObjectNum(); }

	void addObjectGateway ( int objID, LocalObjectAgent objectAgent ) {
		objectGatewayList.add(new ObjectGateway(objID, objectAgent));
	}

	Iterator<ObjectGateway> getObjectGatewayIterator() {
		return objectGatewayList.iterator();
	}

	/**
	 * Copies every handler out under the lock and returns an iterator over that copy, so callers
	 * can loop, and even change the map, without holding rpcHandlerMap.
	 */
	Iterator<RPCInvokeHandler> getInvokeHandlerIterator() {
		ArrayList<RPCInvokeHandler> coll = new ArrayList<RPCInvokeHandler>();
		synchronized (rpcHandlerMap) {
			Iterator<RPCInvokeHandler[]> it1 = rpcHandlerMap.values().iterator();
			while (it1.hasNext()) {
				RPCInvokeHandler[] a = it1.next();
				for (int n = 0; n < a.length; n++) coll.add(a[n]);
			}
		}
		return coll.iterator();
	}

	void addInvokeHandler ( RPCInvokeAdapter adapter, RPCInvokeHandler handler ) {
		synchronized (rpcHandlerMap) {
			RPCInvokeHandler[] a = rpcHandlerMap.get(adapter);
			RPCInvokeHandler[] newArray = ParsecTools.arrayAdd(RPCInvokeHandler.class, a, handler);
			rpcHandlerMap.put(adapter, newArray);
		}
	}

	/**
	 * Takes the handler at index 0 of the adapter's array and returns null for an unknown adapter;
	 * a null result from arrayRemoveFirst drops the entry, otherwise the shorter array replaces
	 * it.
	 */
	RPCInvokeHandler removeInvokeHandler ( RPCInvokeAdapter adapter ) {
		synchronized (rpcHandlerMap) {
			RPCInvokeHandler r = null;
			RPCInvokeHandler[] a = rpcHandlerMap.get(adapter);
			if (a == null) return null;
			r = a[0];
			RPCInvokeHandler[] newArray = ParsecTools.arrayRemoveFirst(a);
			if (newArray == null) rpcHandlerMap.remove(adapter); else rpcHandlerMap.put(adapter, newArray);
			return r;
		}
	}

	/**
	 * Calls are dropped silently while the manager has no DXC entity.
	 */
	void remoteCallIssued ( int objID, FWDCallEvent event ) throws ParsecException {
		if (flowManager.hasEntity()) flowManager.remotePost(objID, event.getRPCArg());
	}

	RPCInvokeHandler createRPCInvokeHandler ( int objID, RPCInvokeAdapter adapter ) {
		return flowManager.createRPCInvokeHandler(objID, adapter);
	}

	/**
	 * Only String and Integer selectors pass; a String one takes a fresh lsnID from the manager's
	 * subscriber counter, and an Integer one is used as the lsnID itself.
	 */
	void addRPCInvokeAdapter ( int objID, RPCInvokeAdapter adapter ) {
		if (adapter.selector == null || ! (adapter.selector instanceof String || adapter.selector instanceof Integer))
			throw new IllegalArgumentException("Selector must be a String or Integer object");
		RPCInvokeHandler handler = createRPCInvokeHandler(objID, adapter);
		addInvokeHandler(adapter, handler);
		flowManager.addDispatchHandler(handler);
	}

	/**
	 * An adapter never added here throws before the manager is touched.
	 */
	void removeRPCInvokeAdapter ( int objID, RPCInvokeAdapter adapter ) {
		RPCInvokeHandler handler = removeInvokeHandler(adapter);
		if (handler == null) throw new IllegalArgumentException("RPC invoke adapter not found");
		flowManager.removeDispatchHandler(handler);
	}

	public void setXML(String xmlString) {
		this.xmlString = xmlString;
	}
}
