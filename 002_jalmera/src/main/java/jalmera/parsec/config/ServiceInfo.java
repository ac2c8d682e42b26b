/*
 * Identifies a service by name and type; ServiceList finds and replaces entries through this
 * equality.
 */
package jalmera.parsec.config;

public class ServiceInfo
{
	
	void setActive(boolean xActive) {}
	
	public ServiceInfo(String xName, int xType) {
		serviceName = xName;
		serviceType = xType;
	}
	
	public String getServiceName() { return serviceName; }
	public int getServiceType() { return serviceType; }
	
	/**
	 * Two entries are equal only when both names are non-null and equal and the types match, so an
	 * entry with a null name equals nothing, not even itself.
	 */
	@Override
	public boolean equals(Object xService) {
		boolean myMatch = false;
		if(xService != null) {
			if(xService instanceof ServiceInfo) {
				ServiceInfo myService = (ServiceInfo)xService;
				if(	serviceName != null
				&& myService.serviceName != null
				&& serviceName.equals(myService.serviceName)
				&& serviceType == myService.serviceType
				) myMatch = true;
			}
		}
		return myMatch;
	}
	
	@Override
	public String toString() { return serviceName; }
	
	private String serviceName;
	private int serviceType;
	
}
