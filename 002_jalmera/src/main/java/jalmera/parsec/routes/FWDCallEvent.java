/*
 * Carries the call argument that FlowGraph forwards to remotePost for one remote call.
 */
package jalmera.parsec.routes;

import java.util.EventObject;

public class FWDCallEvent extends EventObject {
	private String rpcArg;

	public FWDCallEvent ( Object source, String callArg ) {
		super(source);
		rpcArg = callArg;
	}

	public String getRPCArg() { return rpcArg; }
}
