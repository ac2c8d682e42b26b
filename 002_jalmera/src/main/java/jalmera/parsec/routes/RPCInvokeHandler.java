/*
 * Pairs an adapter with two IDs and forwards an event to it only when one of the event's RLA
 * values matches.
 */
package jalmera.parsec.routes;

// Runtime invoke handling class
class RPCInvokeHandler
{
	int objID;
	int lsnID;

	RPCInvokeAdapter adapter;


	public RPCInvokeHandler(int objID, int lsnID, RPCInvokeAdapter adapter)
	{
		this.objID = objID;
		this.lsnID = lsnID;

		this.adapter = adapter;
	}


	public void dispatch(RPCInvokeEvent e)
	{
		int rLA = e.getReceiverRLA();
		int sLA = e.getSenderRLA();

		// Zero never matches. For example, receiver 0, sender 5 and objID 5 dispatches through the
		// sender test.
		if (
				(((rLA != 0) && (rLA == lsnID)) ||
				((sLA != 0) && (sLA == objID)))
				){
			adapter.rpcInvoked(e);
		}
	}
}
