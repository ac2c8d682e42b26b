/*
 * Receives remote call events, whose handling may fail with ParsecException, and manages the
 * RPCInvokeAdapters that are to be told of invocations.
 */
package jalmera.parsec.routes;

import jalmera.parsec.ParsecException;

import java.util.EventListener;

public interface RemoteObjectListener extends EventListener
{
	public void remoteCallIssued(RemoteCallEvent e) throws ParsecException;


	public void addRPCInvokeAdapter(RPCInvokeAdapter adapter);


	public void removeRPCInvokeAdapter(RPCInvokeAdapter adapter);
}
