/*
 * Mutable public pair of service name and type; the constructor sets both through setService.
 */
package jalmera.parsec.config;

public class ServiceData
{

	public ServiceData(String xServiceName, int xServiceType) { setService(xServiceName, xServiceType); }

	public void setService(String xServiceName, int xServiceType) {
		serviceName = xServiceName; serviceType = xServiceType;
	}
	
	public String serviceName;
	public int serviceType;
	
}
