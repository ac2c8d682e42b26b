/*
 * Event that carries an action code and the ServiceInfo the action applies to, with the source
 * passed to EventObject.
 */
package jalmera.parsec.config;

import java.util.EventObject;

public class ServiceEvent extends EventObject
{
	
	public ServiceEvent(Object xSource, int xAction, ServiceInfo xServiceInfo) {
		super(xSource);
		action = xAction;
		serviceInfo = xServiceInfo;
	}
	
	public int getAction() { return action; }
	public ServiceInfo getServiceInfo() { return serviceInfo; }
	
	public static int
		ACTION_ADD = 1,
		ACTION_REMOVE = 2,
		ACTION_UPDATE = 3;
	
	int action;
	private ServiceInfo serviceInfo;
	
}
