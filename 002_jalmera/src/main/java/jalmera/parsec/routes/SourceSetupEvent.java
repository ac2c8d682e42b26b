/*
 * Event passed to SourceSetupListener.sourceSetupChanged, with the given object as its source.
 */
package jalmera.parsec.routes;

import java.util.EventObject;

public class SourceSetupEvent extends EventObject
{
	public SourceSetupEvent (Object obj) {
		super (obj);
	}
}
