/*
 * Services a configuration panel gets from its setup provider: logging, marking unsaved work,
 * filter ID allocation, service registry updates and plugin option lookup.
 */
package jalmera.parsec.config;

public interface SetupProvider
{
	void appendLog(String xValue);
	void setUnsavedWork();
	int requestFilterID();
	void releaseFilterID(int xFilterID);
	void serviceUpdate(ServiceInfo xOldInfo, ServiceInfo xNewInfo);
	ServiceList[] getServiceLists(int xServiceType);
	FilterSpec[] getSourcePluginOptions(int xServerSPI);
	FilterSpec[] getSinkPluginOptions(int xServerSPI);
}
