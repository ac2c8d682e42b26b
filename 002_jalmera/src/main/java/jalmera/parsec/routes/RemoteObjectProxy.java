/*
 * Adapter broker that also accepts forwarded call events through fwdCallHandler, which may throw
 * ParsecException.
 */
package jalmera.parsec.routes;

import jalmera.parsec.ParsecException;

public interface RemoteObjectProxy extends RPCInvokeBroker
{
	public void fwdCallHandler(FWDCallEvent e) throws ParsecException;
}
