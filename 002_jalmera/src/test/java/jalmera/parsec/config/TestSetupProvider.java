package jalmera.parsec.config;

import jalmera.parsec.UniqueID;

/**
 * The host side of the config panels for tests: filter IDs, services and the plugin options of
 * every filter spec, as the driver-configuration pane hands them out.
 */
public class TestSetupProvider implements SetupProvider
{
	private UniqueID filterIDPool = new UniqueID();
	private ServiceManager serviceManager = new ServiceManager();

	public void appendLog (String text) { }
	public void setUnsavedWork () { }
	public int requestFilterID () { return filterIDPool.requestID(); }
	public void releaseFilterID (int id) { filterIDPool.releaseID(id); }
	public void serviceUpdate (ServiceInfo oldInfo, ServiceInfo newInfo) { serviceManager.serviceUpdate(oldInfo, newInfo); }
	public ServiceList[] getServiceLists (int type) { return serviceManager.getServiceLists(type); }
	public FilterSpec[] getSourcePluginOptions (int type) { return ConfigSchema.filterSpecList.toArray(new FilterSpec[0]); }
	public FilterSpec[] getSinkPluginOptions (int type) { return ConfigSchema.filterSpecList.toArray(new FilterSpec[0]); }

	/* Adds a child the way the panel's "New" menu item does, and returns it
	 */
	public static WConfigPanel addNew (WConfigPanel parent, ConfigSchema.Element schema, String style)
	{
		new UMenuButton.CreatePanelListener(parent, schema, style).actionPerformed(null);
		if (schema.getName().equals("branch"))
			return parent.getBranchPanel(parent.getBranchPanelCount() - 1);
		return parent.getStemPanel(parent.getStemPanelCount() - 1);
	}
}
