/*
 * Base event whose nextEvent field links queued events into one list.
 */
package jalmera.parsec.routes;

import java.util.EventObject;

public class FlowEvent extends EventObject {
	FlowEvent nextEvent;

	public FlowEvent ( Object source ) {
		super(source);
	}
}
