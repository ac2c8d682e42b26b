/*
 * Gives a builder limited access to one FlowProxy and its FlowManager: it can draw object and
 * plugin-service numbers, register object agents with their invoke handlers, add state handlers
 * and store the setup XML. After reset both references are null, and every public method then
 * throws RuntimeException.
 */
package jalmera.parsec.routes;

/**
 * Provides a means for implementors of a flow proxy builder. It encapsulates
 * enough of the running flow system for a builder to be able to construct 
 * a flow proxy from outside the framework.
 */
public class FlowProxyEditor {
	private FlowProxy flowProxy;
	private FlowManager flowManager;

	FlowProxyEditor(FlowProxy flowProxy, FlowManager flowManager) {
		this.flowProxy = flowProxy;
		this.flowManager = flowManager;
	}
    
	void reset() {
		flowProxy = null;
		flowManager = null;
	}
	
    public int getNextObjectNum() {
    	if (flowManager == null)
    		throw new RuntimeException("Invalid state");
    	return flowManager.getNextObjectNum();
    }
	
    public int getNextPluginServiceNum() {
    	if (flowManager == null)
    		throw new RuntimeException("Invalid state");
    	return flowManager.getNextPluginServiceNum();
    }
	
    /**
     * Registers the agent under objID and creates a handler for each adapter it holds now. The
     * returned setup fragment links each String selector to its handler; non-String selectors get
     * handlers but no text. Unlike FlowProxy.addRPCInvokeAdapter, this method does not add the
     * handlers to the dispatcher.
     */
    public String addObjectAgent(int objID, LocalObjectAgent objectAgent) {
    	if (flowManager == null)
    		throw new RuntimeException("Invalid state");
    	if (flowProxy == null)
    		throw new RuntimeException("Invalid state");
    	
		flowProxy.addObjectGateway(objID, objectAgent);
    	
    	StringBuilder setupArgs = null;
    	// The volatile array is read once into a local, so adapters added or removed concurrently
    	// do not affect this loop.
    	RPCInvokeAdapter[]  rpcAdapters = objectAgent.rpcInvokeAdapterArray;
    	int length = rpcAdapters == null ? 0 : rpcAdapters.length;
    	for (int i = 0; i <  length; i++) {
    		RPCInvokeAdapter rpcAdapter = rpcAdapters[i];
			RPCInvokeHandler rpcHandler = flowManager.createRPCInvokeHandler(objID, rpcAdapter);
			
			flowProxy.addInvokeHandler(rpcAdapter, rpcHandler);
			if (rpcAdapter.selector instanceof String) {
	    		// Entries are joined by ';' with no leading separator. For example, selectors a
	    		// and b with handles 3 and 4 give a:"s#3";b:"s#4".
	    		if (setupArgs == null)
	    			setupArgs = new StringBuilder();
	    		else
	    			setupArgs.append(";");
	    		setupArgs.append((String)rpcAdapter.selector);
	    		setupArgs.append(":\"");
	    		// Clears bits 14 and 15 of lsnID; for example, 0xC005 becomes 5.
	    		int sbHandle = rpcHandler.lsnID &~ 0xc000;
	    		setupArgs.append("s#").append(sbHandle);
	    		setupArgs.append("\"");
	    	}
    	}
    	
    	// An agent with no String selectors yields the empty string, never null.
    	return setupArgs == null ? "" : setupArgs.toString();
    }
    
    public void addStateHandler(ProxyStateHandler stateHandler) {
    	if (flowProxy == null)
    		throw new RuntimeException("Invalid state");
    	flowProxy.addStateHandler(stateHandler);
    }
    
    public void setXML(String xmlString) {
    	if (flowProxy == null)
    		throw new RuntimeException("Invalid state");
    	flowProxy.setXML(xmlString);
    }
}
