/*
 * Collects route entries in insertion order for a drain route request; the getters hand out the
 * backing list itself, so changes through them show in the set.
 */
package jalmera.io.dln;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class DLNDrainSet {

	/**
	 * The request packet writes each int field as one byte except port, which takes two, and at
	 * most 20 address bytes.
	 */
	public static class RouteEntry {
		
		public int     cmd;
		public int     flags;
		public int     captureID;
		public int     serviceID;
		
		public int     bridgeType;
		public int     port;
		public byte[]  address;
	}

	
	private ArrayList<RouteEntry>  routeEntries = new ArrayList<RouteEntry>();  

	
	public DLNDrainSet() {
	}

	public int addRouteEntry(RouteEntry entry) {
		routeEntries.add(entry);
		return 0;
	}

	public int getRouteCount() {
		return routeEntries.size();
	}
	
	public Iterator<RouteEntry>  routeIterator() {
		return routeEntries.iterator();
	}

	public Iterable<RouteEntry>  routeIterable() {
		return routeEntries;
	}

	public Collection<RouteEntry>  getRouteCollection() {
		return routeEntries;
	}

	@Override
	public String toString() {
		return String.format("DLNDrainSet");
	}
}
