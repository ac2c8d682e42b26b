/*
 * Event carrying an invocation's RPC argument text with receiver and sender RLA values, all set
 * only in the constructor. RPCInvokeHandler compares these values against its IDs.
 */
package jalmera.parsec.routes;

@SuppressWarnings("serial")
public class RPCInvokeEvent extends FlowEvent
{
	private int recvRLA;
	private int sendRLA;
	private String rpcArg;

	public RPCInvokeEvent(Object source, int recvRLA, int sendRLA, String rpcArg)
	{
		super(source);
		this.recvRLA = recvRLA;
		this.sendRLA = sendRLA;
		this.rpcArg = rpcArg;
	}


	public int getReceiverRLA()
	{
		return recvRLA;
	}


	public int getSenderRLA()
	{
		return sendRLA;
	}


	public String getRPCArg()
	{
		return rpcArg;
	}
}
