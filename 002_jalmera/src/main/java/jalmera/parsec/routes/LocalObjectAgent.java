/*
 * Holds, for one local object, the remote proxies attached to it and the RPC invoke adapters
 * registered on it, and passes changes on to those proxies. Each change runs under the object lock
 * and stores the array that ParsecTools returns into a volatile field. Readers such as fwdCall
 * therefore take a snapshot without locking. Adding or removing an adapter records it locally
 * first, then tells each attached proxy, walking the proxy array from its last index down.
 */
package jalmera.parsec.routes;

import jalmera.parsec.ParsecTools;

public class LocalObjectAgent implements RPCInvokeBroker {
	volatile RemoteObjectProxy remoteObjectProxyArray[];
	volatile RPCInvokeAdapter  rpcInvokeAdapterArray[];
	
	/**
	 * A null proxy is ignored rather than stored.
	 */
	synchronized void addRemoteObjectProxy(RemoteObjectProxy remoteObjectProxy) {
		if (remoteObjectProxy == null)
			return;
		remoteObjectProxyArray = ParsecTools.arrayAdd(RemoteObjectProxy.class, remoteObjectProxyArray, remoteObjectProxy);
	}
	
	synchronized void removeRemoteObjectProxy(RemoteObjectProxy remoteObjectProxy) {
		if (remoteObjectProxy == null || remoteObjectProxyArray == null)
			return;
		remoteObjectProxyArray = ParsecTools.arrayRemove(remoteObjectProxyArray, remoteObjectProxy);
	}
	
	/**
	 * The proxy array is read once, so a proxy attached or detached during the loop does not
	 * change this round. A failure in one proxy is printed, and the remaining proxies are still
	 * called.
	 */
	public void fwdCall(String rpcArg) {
		RemoteObjectProxy remoteObjectProxyList[] = remoteObjectProxyArray;
		if (remoteObjectProxyList == null || remoteObjectProxyList.length <= 0)
			return;
		FWDCallEvent fwdCallEvent = new FWDCallEvent(this, rpcArg);
		for (int i = remoteObjectProxyList.length-1; i >= 0; i--) {
			try {
				remoteObjectProxyList[i].fwdCallHandler(fwdCallEvent);
			} catch (Throwable throwable) {
				throwable.printStackTrace();
			}
		}
	}
	
	/**
	 * A null adapter is ignored, but a selector that is not a String or Integer throws before
	 * anything is stored. The adapter is stored before the proxies are told.
	 * FlowProxyEditor.addObjectAgent reads that array, so it also picks the adapter up for objects
	 * registered later.
	 */
	public synchronized void addRPCInvokeAdapter(RPCInvokeAdapter rpcAdapter) {
		if (rpcAdapter == null)
			return;
		if (rpcAdapter.selector == null || !(rpcAdapter.selector instanceof String || rpcAdapter.selector instanceof Integer))
			throw new IllegalArgumentException("Selector must be a String or Integer object");

		rpcInvokeAdapterArray = ParsecTools.arrayAdd(RPCInvokeAdapter.class, rpcInvokeAdapterArray, rpcAdapter);
		RemoteObjectProxy remoteObjectProxyList[] = remoteObjectProxyArray;
		if (remoteObjectProxyList == null || remoteObjectProxyList.length < 0)
			return;
		for (int i = remoteObjectProxyList.length-1; i >= 0; i--)
			remoteObjectProxyList[i].addRPCInvokeAdapter(rpcAdapter);
	}
	
	public synchronized void removeRPCInvokeAdapter(RPCInvokeAdapter rpcAdapter) {
		if (rpcAdapter == null)
			return;
		RPCInvokeAdapter iaList[] = rpcInvokeAdapterArray;
		rpcInvokeAdapterArray = ParsecTools.arrayRemove(iaList, rpcAdapter);
		// A missing adapter is detected by arrayRemove returning the very same array reference. In
		// that case the exception is thrown before any proxy is told.
		if (rpcInvokeAdapterArray == iaList)
			throw new IllegalArgumentException("RPC invoke adapter not found");
		RemoteObjectProxy remoteObjectProxyList[] = remoteObjectProxyArray;
		if (remoteObjectProxyList == null || remoteObjectProxyList.length < 0)
			return;
		for (int i = remoteObjectProxyList.length-1; i >= 0; i--)
			remoteObjectProxyList[i].removeRPCInvokeAdapter(rpcAdapter);
	}
}
