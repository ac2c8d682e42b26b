/*
 * Registers and unregisters RPCInvokeAdapters that are to receive invocation events.
 */
package jalmera.parsec.routes;

public interface RPCInvokeBroker
{
	void addRPCInvokeAdapter(RPCInvokeAdapter adp);

	void removeRPCInvokeAdapter(RPCInvokeAdapter adp);
}
