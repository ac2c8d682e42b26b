/*
 * Holds an ordered list of capture entries, each with an ID, type, flags and name. The getters
 * hand out the list itself, so entries added through the collection or removed through the
 * iterator change the map. Two maps are equal when they hold equal entries in the same order.
 */
package jalmera.io.dln;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class DLNCaptureMap {

	public static class CaptureEntry {
		
		public String  captureName;
		public int     captureID;
		public int     captureType;

		public int     flags;

		
		public CaptureEntry(int captureID, String captureName) {
			this.captureID = captureID;
			this.captureName  = captureName; 
		}
		
		/**
		 * Compares all four fields; names match when both are null or when both are equal strings.
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj instanceof CaptureEntry) {
				CaptureEntry  other = (CaptureEntry) obj;
				if (this.captureID   != other.captureID   ) return false;
				if (this.captureType != other.captureType ) return false;
				if (this.flags       != other.flags       ) return false;
				if (this.captureName != null && other.captureName != null) {
					return captureName.equals(other.captureName);
				}
				else {
					return (this.captureName == other.captureName);
				}
			}
			else {
				return false;
			}
		}
	}
	
	
	private ArrayList<CaptureEntry>  captureEntries = new ArrayList<CaptureEntry>();  

	
	public DLNCaptureMap() {
	}

	/**
	 * Appends without checking for duplicates and returns 0 in every case.
	 */
	public int addCaptureEntry(CaptureEntry entry) {
		captureEntries.add(entry);
		return 0;
	}

	public int getCaptureCount() {
		return captureEntries.size();
	}
	
	public Iterator<CaptureEntry>  captureIterator() {
		return captureEntries.iterator();
	}

	public Iterable<CaptureEntry>  captureIterable() {
		return captureEntries;
	}

	public Collection<CaptureEntry>  getCaptureCollection()
	{
		return captureEntries;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof DLNCaptureMap) {
			DLNCaptureMap  other = (DLNCaptureMap) obj;
			// Compares entries at the same index, so the same entries in another order count as
			// different.
			int  count = captureEntries.size();
			if (count != other.captureEntries.size()) return false; 
			for (int  i=0; i<count; i++) {
				if (this.captureEntries.get(i).equals(other.captureEntries.get(i)) == false) {
					return false;
				}
			}
			return true;
		}
		return false;
	}	
	
	@Override
	public String toString() {
		return String.format("DLNCaptureMap");
	}
}
