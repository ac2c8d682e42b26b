/*
 * Holds a list of relays and a list of services, and links each service that names an existing
 * relay into that relay's own chain. Relays must be added before the services that refer to them,
 * because addServiceEntry() looks up the parent by relay number at that moment. Services stay in
 * insertion order whether or not a parent is found. equals() compares both lists element by
 * element in order.
 */
package jalmera.io.idn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class IDNServiceMap
{
  /**
   * firstRelayService heads a singly linked list of services threaded through
   * ServiceEntry.nextRelayService.
   */
  public static class RelayEntry
  {
    public int            relayNumber;
    public String         relayName;
    public int            flags;
    public ServiceEntry   firstRelayService;

    public RelayEntry(
      int     relayNumber,
      String  relayName)
    {
      this.relayNumber = relayNumber;
      this.relayName   = relayName;
    }

    /**
     * Compares number, flags and name, with two null names counting as equal; the linked service
     * chain is ignored.
     */
    public boolean equals(Object obj)
    {
      if (obj instanceof RelayEntry)
      {
        RelayEntry  modEntry = (RelayEntry)obj;

        if (relayNumber != modEntry.relayNumber) return false;
        if (flags       != modEntry.flags) return false;
        if ((relayName != null) && (modEntry.relayName != null))
        {
          if (!relayName.equals(modEntry.relayName)) return false;
        } else if (relayName != modEntry.relayName) return false;
   
        return true;
      }
      return  false;
    }
  }

  /**
   * parentRelay and nextRelayService are set only by addServiceEntry(); serviceType and flags
   * start at 0.
   */
  public static class ServiceEntry
  {
    public int            serviceID;
    public String         serviceName;
    public int            serviceType;
    public int            flags;
    public RelayEntry     parentRelay;
    public ServiceEntry   nextRelayService;

    public ServiceEntry(
      int     serviceID,
      String  serviceName)
    {
      this.serviceID   = serviceID;
      this.serviceName = serviceName;
    }

    public boolean equals(Object obj)
    {
      if (obj instanceof ServiceEntry)
      {
        ServiceEntry  svcEntry = (ServiceEntry)obj;

        if (serviceID   != svcEntry.serviceID) return false;
        if (serviceType != svcEntry.serviceType) return false;
        if (flags       != svcEntry.flags) return false;
      
        // The check of parentRelay is not true recursion, because
        // we compare the RelayEntry objects and not down to the
        // child level including the nextRelayService connection
        // which would cause infinite recursion.
        if (parentRelay != null)
        {
          if (svcEntry.parentRelay == null) return false;
          if (!parentRelay.equals(svcEntry.parentRelay)) return false;
        } else
        {
          if (svcEntry.parentRelay != null) return false;
        }

        // Tricky: nextRelayService is not checked because it is
        // determined purely by the chain of relays and their
        // contained services.  
    
        if ((serviceName != null) && (svcEntry.serviceName != null))
        {
          if (!serviceName.equals(svcEntry.serviceName)) return false;
        } else if (serviceName != svcEntry.serviceName) return false;
  
        return  true;
      }
      return  false;
    }
  }

  private ArrayList<RelayEntry>   relayEntries;
  private ArrayList<ServiceEntry> serviceEntries;

  public IDNServiceMap()
  {
    relayEntries   = new ArrayList<RelayEntry>();
    serviceEntries = new ArrayList<ServiceEntry>();
  }

  public void addRelayEntry(
    RelayEntry entry)
  {
    // Clearing the chain head means a relay that is added again starts with no services.
    entry.firstRelayService = null;
    relayEntries.add(entry);
  }

  /**
   * A parentRel of 0 leaves the service without a relay and returns 0. Otherwise the first relay
   * with that number, in insertion order, gets the service appended to its chain and the result is
   * 0. A result of -1 means no relay matched, though the service still stays in the list,
   * unlinked.
   */
  public int addServiceEntry(
    ServiceEntry  service,
    int           parentRel)
  {
    // Links are reset first so that an entry added earlier carries no stale chain into this map.
    service.parentRelay = null;
    service.nextRelayService = null;
    serviceEntries.add(service);

    if (parentRel == 0) return  0;

    for (int i = 0, size = relayEntries.size(); i < size; i++)
    {
      RelayEntry  relay = relayEntries.get(i);
      if (relay.relayNumber == parentRel)
      {
        if (relay.firstRelayService == null)
        {
          relay.firstRelayService = service;
        } else
        {
          // Appending walks the whole chain, so the chain order matches the insertion order.
          ServiceEntry  addSvc = relay.firstRelayService;
          while (addSvc.nextRelayService != null) addSvc = addSvc.nextRelayService;
          addSvc.nextRelayService = service;
        }
        service.parentRelay = relay;
        return 0;
      }
    }

    // Parent relay not found
    return -1;
  }

  public Iterator<RelayEntry> relayIterator()
  {
    return  relayEntries.iterator();
  }

  public int getServiceCount()
  {
    return  serviceEntries.size();
  }
  
  public Iterator<ServiceEntry> serviceIterator()
  {
    return serviceEntries.iterator();
  }

  /**
   * Returns the internal list itself, not a copy.
   */
  public Iterable<ServiceEntry> serviceIterable()
  {
    return serviceEntries;
  }

  /**
   * Returns the internal list itself, not a copy.
   */
  public Collection<ServiceEntry> getServiceCollection()
  {
    return serviceEntries;
  }

  
  
  /**
   * The comparison is order-sensitive: the same entries added in a different order compare
   * unequal.
   */
  public boolean equals(Object obj)
  {
    if (obj instanceof IDNServiceMap)
    {
      IDNServiceMap   svcMap = (IDNServiceMap)obj;

      // Compare count of RelayEntries
      int size = relayEntries.size();
      if (size != svcMap.relayEntries.size()) return false;

      // Compare every RelayEntry
      for (int i = 0; i < size; i++)
      {
        RelayEntry  relay    = relayEntries.get(i);
        RelayEntry  relayObj = svcMap.relayEntries.get(i);
        if (!relay.equals(relayObj)) return false;
      }

      // Compare count of ServiceEntry
      size = serviceEntries.size();
      if (size != svcMap.serviceEntries.size()) return false;
      
      // Compare every ServiceEntry
      for (int i = 0; i < size; i++)
      {
        ServiceEntry  svc    = serviceEntries.get(i);
        ServiceEntry  svcObj = svcMap.serviceEntries.get(i);
        if (!svc.equals(svcObj)) return false;
      }
 
      // The object corresponds to the current ServiceMap  
      return true;
    }
    // The object is not a ServiceMap
    return  false;
  }
  
  /**
   * Returns a fixed label with no entry details.
   */
  public String toString()
  {
    return String.format("IDNServiceMap");
  }
};
