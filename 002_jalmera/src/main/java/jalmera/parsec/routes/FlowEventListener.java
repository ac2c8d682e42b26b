/*
 * Callback that receives the log events the flow manager delivers.
 */
package jalmera.parsec.routes;

import java.util.EventListener;

public interface FlowEventListener extends EventListener {
	public void flowLogPosted ( DXCLogEvent event );
}
