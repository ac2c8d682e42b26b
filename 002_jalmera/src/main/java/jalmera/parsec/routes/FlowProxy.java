/*
 * Keeps the per-proxy registry that a FlowManager drives: object gateways that bind object IDs to
 * local object agents, a map from RPC invoke adapters to the handlers created for them, state
 * handlers and the proxy's XML setup string. A gateway is the RemoteObjectProxy an agent calls
 * back into, and it passes its objID to the outer proxy. The outer proxy then posts forwarded
 * calls to the flow manager and creates, registers and unregisters dispatch handlers. The adapter
 * map is locked by synchronizing on itself, and the handler iterator returns a copy. The gateway
 * and state-handler lists take no lock here.
 */
package jalmera.parsec.routes;

import jalmera.parsec.ParsecException;
import jalmera.parsec.ParsecTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Represents the layout and functionality of a flow proxy for a media source.
 * Holds the object gateways, RPC invoke handlers and state handlers of the
 * proxy together with its XML setup.
 */
public class FlowProxy {
	private FlowManager flowManager;
	private String xmlString;

	/**
	 * Adapts one object ID to the RemoteObjectProxy interface. attach registers the gateway with
	 * its agent, so the agent's forwarded calls and adapter changes reach this proxy tagged with
	 * objID. detach undoes that registration.
	 */
	class ObjectGateway implements RemoteObjectProxy {
		int objID;
		LocalObjectAgent objectAgent;
		
		ObjectGateway(int objID, LocalObjectAgent objectAgent) {
			this.objID = objID;
			this.objectAgent = objectAgent;
		}
		
		void attach() {
			objectAgent.addRemoteObjectProxy(this);
		}
		
		void detach() {
			objectAgent.removeRemoteObjectProxy(this);
		}

		public void fwdCallHandler(FWDCallEvent event) throws ParsecException {
			FlowProxy.this.fwdCallHandler(objID, event);
		}

		public void addRPCInvokeAdapter(RPCInvokeAdapter adapter) {
			FlowProxy.this.addRPCInvokeAdapter(objID, adapter);
		}

		public void removeRPCInvokeAdapter(RPCInvokeAdapter adapter) {
			FlowProxy.this.removeRPCInvokeAdapter(objID, adapter);
		}
	}

	private ArrayList<ObjectGateway> objectGatewayList = new ArrayList<ObjectGateway>();
	/**
	 * Each adapter maps to an array because the same adapter can be registered more than once;
	 * addInvokeHandler extends the existing array. Every access to the map synchronizes on the
	 * map.
	 */
	private HashMap<RPCInvokeAdapter,RPCInvokeHandler[]> rpcHandlerMap = new HashMap<RPCInvokeAdapter,RPCInvokeHandler[]>();
	private ArrayList<ProxyStateHandler> stateHandlerList = new ArrayList<ProxyStateHandler> ();

	/**
	 * Forwarded calls are dropped, not queued, while the flow manager reports no entity. Otherwise
	 * the event's RPC argument is posted under this gateway's object ID.
	 */
	private void fwdCallHandler(int objID, FWDCallEvent event) throws ParsecException {
		if (flowManager.hasEntity())
			flowManager.remotePost(objID, event.getRPCArg());
	}
	
	/**
	 * The selector is checked before anything is created, so a rejected adapter leaves both the
	 * map and the dispatcher unchanged. The new handler is recorded in the map before it is added
	 * to the dispatcher.
	 */
	private void addRPCInvokeAdapter(int objID, RPCInvokeAdapter adapter) {
		if (adapter.selector == null || !(adapter.selector instanceof String || adapter.selector instanceof Integer))
			throw new IllegalArgumentException("Selector must be a String or Integer object");
		RPCInvokeHandler rpcHandler = flowManager.createRPCInvokeHandler(objID, adapter);
		addInvokeHandler(adapter, rpcHandler);
		flowManager.addDispatchHandler(rpcHandler);
		if (adapter.selector instanceof String) {
		}
	}
	
	/**
	 * Throws when no handler is recorded for the adapter. Otherwise the dispatcher drops exactly
	 * the handler that was just taken out of the map.
	 */
	private void removeRPCInvokeAdapter(int objID, RPCInvokeAdapter adapter) {
		RPCInvokeHandler rpcHandler = removeInvokeHandler(adapter);
		if (rpcHandler == null)
			throw new IllegalArgumentException("RPC invoke adapter not found");
		flowManager.removeDispatchHandler(rpcHandler);
		if (adapter.selector instanceof String) {
		}
	}

	long graphHandle = 0;
	
	FlowProxy(FlowManager flowManager) {
		this.flowManager = flowManager;
	}
	
    /**
     * The gateway is only stored here. It receives agent callbacks only once attach is called on
     * it.
     */
    void addObjectGateway(int objID, LocalObjectAgent objectAgent) {
		objectGatewayList.add(new ObjectGateway(objID, objectAgent));
    }
	
	Iterator<ObjectGateway> getObjectGatewayIterator() {
		return objectGatewayList.iterator();
	}
	
    void addInvokeHandler(RPCInvokeAdapter rpcAdapter, RPCInvokeHandler rpcHandler) {
    	synchronized(rpcHandlerMap) {
	    	RPCInvokeHandler handlerList[] = rpcHandlerMap.get(rpcAdapter);
	    	
	    	// For the first registration of an adapter, handlerList is null, so arrayAdd receives
	    	// null in that case.
	    	handlerList = ParsecTools.arrayAdd(RPCInvokeHandler.class, handlerList, rpcHandler);
	    	rpcHandlerMap.put(rpcAdapter, handlerList);
    	}
    }
    
    RPCInvokeHandler removeInvokeHandler(RPCInvokeAdapter rpcAdapter) {
    	synchronized(rpcHandlerMap) {
	    	RPCInvokeHandler handlerList[] = rpcHandlerMap.get(rpcAdapter);
	    	
	    	if (handlerList == null)
	    		return null;
	    	// Each call removes one handler, the one at index 0. An adapter registered twice
	    	// therefore needs two removals.
	    	RPCInvokeHandler rpcHandler = handlerList[0];
	    	handlerList = ParsecTools.arrayRemoveFirst(handlerList);
	    	// A null result is taken to mean nothing is left, so the key is dropped rather than
	    	// mapped to null. A null entry would fail in getInvokeHandlerIterator, which reads
	    	// handlerList.length.
	    	if (handlerList == null)
				rpcHandlerMap.remove(rpcAdapter);
	    	else
	    		rpcHandlerMap.put(rpcAdapter, handlerList);
	    	return rpcHandler;
    	}
    }
    
    Iterator<RPCInvokeHandler> getInvokeHandlerIterator() {
    	// Handlers are copied into a new list while the lock is held. Callers can then iterate
    	// without holding the lock while other threads add or remove adapters.
    	ArrayList<RPCInvokeHandler> list = new ArrayList<RPCInvokeHandler>();
    	synchronized(rpcHandlerMap) {
	    	for (RPCInvokeHandler[] handlerList : rpcHandlerMap.values()) {
	    		for (int i = 0; i < handlerList.length; i++)
	    			list.add(handlerList[i]);
	    	}
    	}
    	return list.iterator();
    }
    
    void addStateHandler(ProxyStateHandler stateHandler) {
    	stateHandlerList.add(stateHandler);
    }
	
	void removeStateHandler(ProxyStateHandler stateHandler) {
		stateHandlerList.remove(stateHandler);
    }
	
    /**
     * The iterator runs over the live list, so adding or removing a state handler during iteration
     * makes ArrayList's iterator throw ConcurrentModificationException.
     */
    Iterator<ProxyStateHandler> getStateHandlerIterator() {
    	return stateHandlerList.iterator();
    }
    
    void setXML(String xmlString) {
    	this.xmlString = xmlString;
    }
    
    String getXML() {
     	return xmlString;
    }
}
