/*
 * Event object that carries the RPC argument string of a remote call from its source.
 */
package jalmera.parsec.routes;

import java.util.EventObject;

@SuppressWarnings("serial")
public class RemoteCallEvent extends EventObject
{
	private String rpcArg;


	public RemoteCallEvent(Object source, String arg)
	{
		super(source);
		this.rpcArg = arg;
	}

	public String getRPCArg()
	{
		return rpcArg;
	}
}
