/*
 * An RPC broker that exposes its JSON argument string for reading and replacement.
 */
package jalmera.parsec.remote;

import jalmera.parsec.routes.RPCInvokeBroker;

public interface ObjectRemotable extends RPCInvokeBroker {
	String getRPCArg();
	void updateRPCArg(String jsonData);
}
