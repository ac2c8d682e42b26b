/*
 * Callback interface with a single method, sourceSetupChanged, which receives a SourceSetupEvent.
 */
package jalmera.parsec.routes;

import java.util.EventListener;

public interface SourceSetupListener extends EventListener
{
	public void sourceSetupChanged (SourceSetupEvent e);
}
