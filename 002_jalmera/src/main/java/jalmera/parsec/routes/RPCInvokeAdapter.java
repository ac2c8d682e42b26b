/*
 * Listener base that ignores every invocation and holds a selector value; subclasses override
 * rpcInvoked.
 */
package jalmera.parsec.routes;

public class RPCInvokeAdapter implements RPCInvokeListener
{
	Object selector;

	public RPCInvokeAdapter(Object selector)
	{
		this.selector = selector;
	}


	@Override
	public void rpcInvoked(RPCInvokeEvent e)
	{ }

}
