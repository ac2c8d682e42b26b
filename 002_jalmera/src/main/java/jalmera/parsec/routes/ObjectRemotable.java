/*
 * Contract for objects whose RPC argument can be read, updated and observed through invoke
 * adapters.
 */
package jalmera.parsec.routes;

public interface ObjectRemotable {
	public String getRPCArg();
	public void updateRPCArg(String rpcArg);

	public void addInvokeAdapter(RPCInvokeAdapter rpcAdapter);
	public void removeInvokeAdapter(RPCInvokeAdapter rpcAdapter);
}
