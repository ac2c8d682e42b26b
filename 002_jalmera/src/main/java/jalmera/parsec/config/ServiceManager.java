package jalmera.parsec.config;

import jalmera.parsec.ParsecTools;

import java.util.HashMap;

/**
 * Keeps services by lower-cased name. Per name, only the first entry appears in the lists; later
 * entries are subordinate until promoted.
 */
public class ServiceManager
{
	
	/**
	 * Creates a type's list on first use. Negative types get no list.
	 */
	private ServiceList getServiceList(int xServiceType) {
		if(xServiceType < 0) return null;
		ServiceList myList = typeMap.get(xServiceType);
		if(myList == null) {
			myList = new ServiceList();
			typeMap.put(xServiceType, myList);
		}
		return myList;
	}
	
	private void listUpdate(ServiceInfo xOldInfo, ServiceInfo xNewInfo) {
		ServiceList myOldList = null, myNewList = null;
			
		// The old list is read before its map entry is removed.
		if(xOldInfo != null) myOldList = listMap.get(xOldInfo);
		if(xNewInfo != null) myNewList = getServiceList(xNewInfo.getServiceType());
		
		if(xOldInfo != null) listMap.remove(xOldInfo);
		if(xNewInfo != null) listMap.put(xNewInfo, myNewList);
		
		// Within the same list the entry is replaced in place. Otherwise it is removed from one
		// list and added to the other.
		if(myOldList != null && myOldList == myNewList)
			myOldList.serviceChanged(xOldInfo, xNewInfo);
		else {
			if(myOldList != null) myOldList.serviceChanged(xOldInfo, null);
			if(myNewList != null) myNewList.serviceChanged(null, xNewInfo);
		}
		
		// Distinguish entries that have a primary claim, from subordinate claims
		if(xNewInfo != null) xNewInfo.setActive(true);
		
		unifiedList.serviceChanged(xOldInfo, xNewInfo);
	}
	
	// Both xOldInfo and xNewInfo can be null. If both are non-null, then it is assumed
	// that they are the same entity, except with a modification of the core values
	// (serviceName, serviceType) which are the known external points of reference.
	public void serviceUpdate(ServiceInfo xOldInfo, ServiceInfo xNewInfo) {
		
		ServiceInfo myIntermittent = null;
		
		if(xOldInfo != null) {
			String myOldName = xOldInfo.getServiceName();
			int myOldType = xOldInfo.getServiceType();
			if(myOldName == null || myOldName.length() == 0 || myOldType < 0) throw new RuntimeException("Invalid old service info");
			
			// Strip the old entry
			myOldName = myOldName.toLowerCase();
			ServiceInfo[] myOldList = serviceMap.get(myOldName);
			// Only index 0 of a name's array is present in the lists.
			boolean myWasOnTop = (myOldList != null && xOldInfo == myOldList[0]);
			ServiceInfo[] myNewOldList = ParsecTools.arrayRemove(myOldList, xOldInfo);
			
			// Update the serviceMap old list
			if(myNewOldList == null) serviceMap.remove(myOldName);
			else serviceMap.put(myOldName, myNewOldList);			
			if(myWasOnTop) {
				if(myNewOldList != null) {
					// A next entry equal in name and type takes the old entry's place in the
					// lists.
					if(xOldInfo.equals(myNewOldList[0])) {
						// Service is on top of new list and the name & type match.
						// Update the service, do not delete it, so that the same
						// service is updated rather than removed and re-added.
						
						listUpdate(xOldInfo, myNewOldList[0]);
						// Cleared so that the listUpdate below does not remove it again.
						xOldInfo = null;
						
					} else {
						// Service is on top of new list and need to be fully removed
						myIntermittent = myNewOldList[0];
					}
				}
			} else if(!xOldInfo.getServiceName().equals("void") || !listMap.containsKey(xOldInfo)) {
				// Service not on top of list. Remove it.
				xOldInfo = null;
			}
	
		}
		
		if(xNewInfo != null) {
			String myNewName = xNewInfo.getServiceName();
			int myNewType = xNewInfo.getServiceType();
			if(myNewName == null || myNewName.length() == 0 || myNewType < 0) throw new RuntimeException("Invalid new service info");
			
			// Add the new entry
			myNewName = myNewName.toLowerCase();
			ServiceInfo[] myNewList = serviceMap.get(myNewName);
			boolean myInListNewInfo = (myNewList != null);
			
			// A name of exactly "void" is not recorded in serviceMap. It is still listed unless
			// the name already has entries.
			if(!xNewInfo.getServiceName().equals("void")) {
				myNewList = ParsecTools.arrayAdd(ServiceInfo.class, myNewList, xNewInfo);
				serviceMap.put(myNewName, myNewList);
			}
			
			// if the newInfo entry is subordinate to an existing one,
			// set newInfo to null and allow for an update/removal situation only.
			if(myInListNewInfo) {
				xNewInfo.setActive(false);
				xNewInfo = null;
			}
			
		}
		
		if(xOldInfo != null || xNewInfo != null)
			listUpdate(xOldInfo, xNewInfo);
		
		// Runs after the old entry is removed, so the promoted entry is added last.
		if(myIntermittent != null) listUpdate(null, myIntermittent);
	}

	public ServiceList[] getServiceLists(int xServiceType) {
		// Lists for the given service type and for type 0
		if(xServiceType > 0) {
			ServiceList myServers = getServiceList(xServiceType);
			ServiceList myUnified = getServiceList(0);
			return new ServiceList[]{ myServers, myUnified };
		} else if(xServiceType == 0) {
			// Unified list
			return new ServiceList[]{ unifiedList };
		}
		return null;
	}
	
	private HashMap<String,ServiceInfo[]> serviceMap = new HashMap<String,ServiceInfo[]>();
	private HashMap<ServiceInfo,ServiceList> listMap = new HashMap<ServiceInfo,ServiceList>();
	private HashMap<Integer,ServiceList> typeMap = new HashMap<Integer,ServiceList>();
	private ServiceList unifiedList = new ServiceList();
	
}
