/*
 * Listener contract for code notified of an RPC invocation.
 */
package jalmera.parsec.routes;

import java.util.EventListener;

public interface RPCInvokeListener extends EventListener
{
  void rpcInvoked(RPCInvokeEvent e);
}
