/*
 * Callback for a service entry being added (old null), removed (new null) or replaced.
 */
package jalmera.parsec.config;

import java.util.EventListener;

public interface ServiceListener extends EventListener
{
	
	public void serviceChanged(ServiceInfo xOldInfo, ServiceInfo xNewInfo);
	
}
