package jalmera.parsec.config;

import jalmera.parsec.ParsecException;

import java.awt.Component;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Merges a collection of items into a panel's existing stem panels. Then it hands each panel's
 * children to childPanelMerger, one level down. The hooks here return neutral defaults.
 */
public class ScanPanelMerger
{

	/**
	 * Bit flags tested against checkGeneric's result. A wildcard generic panel stops merge from
	 * adding new panels.
	 */
	public static int
		GENTYPE_DEFAULT = 0x01,
		GENTYPE_WILDCARD = 0x100;
		
	protected int checkGeneric(WConfigPanel xPanel) { return 0; }
		
	protected ConfigSchema.Element findElementSchema(WConfigPanel xPanel, Object xValue) { return null; }
	
	protected int determinePanelMatch(Object xValue, Object xMatch) { return 0; }
	
	protected void setChecked(WConfigPanel xPanel, boolean xValue, boolean xReset) {}
	
	protected boolean amendPanel(WConfigPanel xPanel, Object xValue) throws ParsecException { return false; }
	
	protected Object createPanelContext(WConfigPanel xPanel) { return null; }
	
	protected Collection<?> getChildItems(Object xValue) { return null; }
	
	protected Object getChildPreset(Object xValue) { return null; }
	
	/**
	 * Throws when no schema or panel is found instead of returning null.
	 */
	protected WConfigPanel addConfigPanel(WConfigPanel xParent, Object xValue, boolean xSkipID) throws ParsecException {
		ConfigSchema.Element myElement = findElementSchema(xParent, xValue);
		if(myElement == null) throw new IllegalArgumentException("No element schema");
		WConfigPanel myChild = WConfigPanel.createPanel(xParent.getSetupProvider(), myElement);
		if(myChild == null) throw new IllegalArgumentException("Config panel creation failed");
		xParent.addChildPanel(myChild);
		return myChild;
	}
	
	public ScanPanelMerger(ScanPanelMerger xMerger) {
		childPanelMerger = xMerger;
	}
	
	public void updatePanel(WConfigPanel xPanel, Object xValue) throws ParsecException {
		/*
			- Update panel data
			- Gather valid children
			- Merge children into stem panels
		*/
		
		Component[] myStem = xPanel.getStemPanels();
		
		// Only a panel that accepts the value is checked and gets its children merged.
		if(amendPanel(xPanel, xValue)) {
			setChecked(xPanel, true, false);
			
			if(childPanelMerger != null) {
				Collection myChildren = getChildItems(xValue);
				// A null child collection becomes empty, because merge iterates it directly.
				if(myChildren == null) myChildren = new HashSet();
				
				childPanelMerger.merge(xPanel, myStem, myChildren);
				
				// merge only nulls stem entries and leaves the array length alone. So the preset
				// applies only when the panel had no stem panels at all and no children.
				if((myStem == null || myStem.length == 0) && (myChildren == null || myChildren.size() == 0)) {
					// No stem panels and no children: fall back to the preset, if any.
					Object myPreset = getChildPreset(xValue);
					
					if(myPreset != null) childPanelMerger.addPreset(xPanel, myPreset);
				}
			}
		} else {
			setChecked(xPanel, false, false );
		}
		
		// Recursively update child panels.
		if(childPanelMerger != null) {
			int myStemSize = (myStem != null ? myStem.length : 0);
			for(int i = 0;i < myStemSize;i++)
				if(myStem[i] instanceof WConfigPanel)
					childPanelMerger.updatePanel((WConfigPanel)myStem[i], null);
		}
		
	}
	
	/**
	 * xItems must not be null. Stem entries handled here are set to null in the caller's array.
	 */
	public void merge(WConfigPanel xPanel, Component[] xStem, Collection<?> xItems) throws ParsecException {
		/*
			- Determine matches for the children
			- Identify the remaining children
			- Update existing children (where matches exist)
			- Handle unmatched generic children
			- Add new children
		*/
		
		int myStemSize = xStem == null ? 0 : xStem.length;
		int[] myStrength = new int[myStemSize];
		Object[] myStemMatch = new Object[myStemSize];
				
		// Find closest item matches for the stem panels
		for(int i = 0;i < myStemSize;i++) {
			if(xStem[i] instanceof WConfigPanel) {
				Object myContext = createPanelContext((WConfigPanel)xStem[i]);
				Iterator myStemCheck = xItems.iterator();
				for(Object myItem = null;myStemCheck.hasNext();) {
					int myMatch = determinePanelMatch(myContext, (myItem = myStemCheck.next()));
					// Strictly greater keeps the first of equally strong items. A strength of 0
					// counts as no match. Two stem panels may pick the same item.
					if(myMatch > myStrength[i]) {
						myStrength[i] = myMatch;
						myStemMatch[i] = myItem;
					}
				}
			}
		}
		
		// Generate a list of uninitialized items
		Set myUnmatched = new HashSet(xItems);
		
		// Update stem panels with the object data, if a match was found ;
		// generic stem panels are detected and set, where appropriate
		boolean myGenericMatch = false;
		for(int i = 0;i < myStemSize;i++) {
			if(!(xStem[i] instanceof WConfigPanel)) continue;
			int myGeneric = 0;
			if(myStrength[i] > 0) {
				updatePanel((WConfigPanel)xStem[i], myStemMatch[i]);
				// A nulled entry is consumed and is skipped by the caller's later pass.
				xStem[i] = null;
				myUnmatched.remove(myStemMatch[i]);
			} else if((myGeneric = checkGeneric((WConfigPanel)xStem[i])) != 0) {
				// A wildcard generic panel is checked and blocks new panels. Other generic panels
				// are unchecked with a reset.
				if((myGeneric & GENTYPE_WILDCARD) != 0) {
					setChecked((WConfigPanel)xStem[i], true, false);
					myGenericMatch = true;
				} else setChecked((WConfigPanel)xStem[i], false, true);
				xStem[i] = null;
			}
		}
		
		if(!myGenericMatch) {
			// See if a single item should be treated as the default template
			boolean mySingleItem = (myStemSize == 0 && xItems.size() == 1);
			
			// Add any non-matching children as new panels
			Iterator myUnmatchedIterator = xItems.iterator();
			// Iterating xItems rather than the set keeps the input order for new panels.
			for(Object myItem = null;myUnmatchedIterator.hasNext();) {
				if(!myUnmatched.contains((myItem = myUnmatchedIterator.next()))) continue;
				WConfigPanel myChild = addConfigPanel(xPanel, myItem, mySingleItem);
				if(myChild == null) continue;
				updatePanel(myChild, myItem);
			}
		}
		
	}
	
	// Updates the panel outside the context of a parent.
	public void addPreset(WConfigPanel xPanel, Object xValue) throws ParsecException {
		WConfigPanel myChild = addConfigPanel(xPanel, xValue, true);
		
		if(myChild == null) return;
		
		// A preset stays unchecked either way. Reset is requested only when the panel accepted the
		// value.
		if(amendPanel(myChild, xValue))
			setChecked(myChild, false, true);
		else
			setChecked(myChild, false, false);
	}
	
	private ScanPanelMerger childPanelMerger;
}
