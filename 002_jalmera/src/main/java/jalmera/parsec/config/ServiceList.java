/*
 * Holds an ordered list of ServiceInfo entries and tells registered ServiceListener objects about
 * each add, replace or remove made through serviceChanged.
 */
package jalmera.parsec.config;

import java.util.ArrayList;

import javax.swing.event.EventListenerList;

public class ServiceList
{

	private void fireServiceChanged(ServiceInfo xOldInfo, ServiceInfo xNewInfo) {
		Object[] myListeners = serviceListenerList.getListenerList();
		// EventListenerList stores class and listener in alternating slots, so the loop steps back
		// by two and calls the listener at i+1.
		for(int i = myListeners.length - 2;i >= 0;i -= 2)
			if(myListeners[i] == ServiceListener.class)
				((ServiceListener)myListeners[i+1]).serviceChanged(xOldInfo, xNewInfo);
	}

	/**
	 * The old entry is found by equals; a non-null new entry replaces it in place, a null one
	 * removes it, and with no old entry the new one is appended. Listeners are notified even when
	 * both are null.
	 */
	public void serviceChanged(ServiceInfo xOldInfo, ServiceInfo xNewInfo) {
		if(xOldInfo != null) {
			int myIdx = services.indexOf(xOldInfo);
			if(myIdx < 0) throw new RuntimeException("Old serviceInfo not in list");
			if(xNewInfo != null) services.set(myIdx, xNewInfo);
			else services.remove(myIdx);
		} else if(xNewInfo != null) services.add(xNewInfo);
		
		fireServiceChanged(xOldInfo, xNewInfo);
	}
	
	public void addListener(ServiceListener xListener)
		{ serviceListenerList.add(ServiceListener.class, xListener); }

	public void removeListener(ServiceListener xListener)
		{ serviceListenerList.remove(ServiceListener.class, xListener); }
	
	public ServiceInfo[] getList()
		{ return services.toArray(new ServiceInfo[services.size()]); }
	
	private EventListenerList serviceListenerList = new EventListenerList();
	private ArrayList<ServiceInfo> services = new ArrayList<ServiceInfo>();
	
}
