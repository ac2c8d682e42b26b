/*
 * Adapts ScanPanelMerger to captures listed in a DLN capture map, so scanned capture entries can
 * be matched to, merged into and added as capture child panels. createPanelContext reads a panel's
 * style, captureID and captureName into a context, determinePanelMatch scores a capture entry
 * against that context, amendPanel copies the entry's ID and name into a matched panel, and
 * addConfigPanel creates a disabled panel for an entry. Type and ID values are kept to 0..255, and
 * a panel ID of 0 is reported as a wildcard.
 */
package jalmera.parsec.config;

import jalmera.io.dln.DLNCaptureMap;
import jalmera.parsec.ParsecException;
import jalmera.parsec.ParsecTools;

class DLNCaptureMerger extends ScanPanelMerger
{
    
    // ****************************************************************
    // *           PanelContext definition
    // ****************************************************************
    
    
    private static class PanelContext
    {
        /**
         * captureType and captureID are both in 0..255 whenever createPanelContext returns a
         * context; captureID 0 means the panel has no ID set.
         */
        int captureType;
        int captureID;
        /**
         * May be null or empty; in either case determinePanelMatch never counts it as a name
         * match.
         */
        String captureName;
    }
    
    
    // ****************************************************************
    // *           DLNCaptureMerger constructor
    // ****************************************************************
    
    
    public DLNCaptureMerger ()
    {
        super (null);
    }
    
    
    // ****************************************************************
    // *           Differentiation from ScanPanelMerger
    // ****************************************************************


    @Override
    protected void setChecked (WConfigPanel childPanel, boolean checked, boolean isForked)
    {
        // Only jack panels carry a checked state; other panels are left unchanged.
        if (childPanel instanceof WJackPanel)
            ((WJackPanel) childPanel).setChecked (checked, isForked);
    }
    
    
    @Override
    protected boolean amendPanel (WConfigPanel childPanel, Object childData) throws ParsecException
    {
        // Data of any other type is not handled, which the false result reports.
        if (childData instanceof DLNCaptureMap.CaptureEntry == false)
            return false;
        DLNCaptureMap.CaptureEntry captureEntry =
             (DLNCaptureMap.CaptureEntry) childData;
        
        // An entry ID outside 1..255 never overwrites anything, so the panel's captureID stays as
        // it is.
        if ((captureEntry.captureID > 0) && (captureEntry.captureID <= 255))
        {
            Object captureID = childPanel.getSetupValue ("captureID");
            Integer captureIntegerData = Integer.valueOf (captureEntry.captureID);
            if (captureIntegerData.equals (captureID) == false)
                childPanel.putSetupValue ("captureID", captureIntegerData);
        }
        String captureName = captureEntry.captureName;
        // Unlike the ID, the name is not range-checked: whenever compareString reports a
        // difference, the entry's name replaces the panel's.
        if (ParsecTools.compareString (captureName, (String) childPanel.getSetupValue
             ("captureName")) == false)
            childPanel.putSetupValue ("captureName", captureName);

        return true;
    }
    
    
    @Override
    protected Object createPanelContext (WConfigPanel configPanel)
    {
        // Returns null when the panel's style maps to a value outside 0..255, or when its
        // captureID is neither absent nor an Integer in 0..255; a missing captureID becomes 0.
        PanelContext pc = new PanelContext ();
        
        String captureTypeText  = configPanel.getAttrib ("style");
        pc.captureType = ParsecTools.getServiceTypeInt (captureTypeText);
        if ((pc.captureType < 0) || (pc.captureType > 255))
            return null;
        
        Object captureID = configPanel.getSetupValue ("captureID");
        if (captureID instanceof Integer)
            pc.captureID = ((Integer) captureID).intValue ();
        else if (captureID == null)
            pc.captureID = 0;
        else
            return null;
        if ((pc.captureID < 0) || (pc.captureID > 255))
            return null;
        
        pc.captureName = (String) configPanel.getSetupValue ("captureName");
        return pc;
    }
    
    
    /**
     * Scores how well a capture entry fits a panel: 3 when name and ID both match, 2 when only the
     * name matches and the panel has its own non-zero ID, 1 when only the ID matches, 0 otherwise.
     * Example: a panel with ID 0 and name cam scores 0 against an entry with ID 5 and name cam,
     * while the same panel with ID 3 scores 2. Entries of another type or with an ID outside
     * 1..255 always score 0.
     */
    @Override
    protected int determinePanelMatch (Object panelContext, Object captureRawData)
    {
        if (panelContext instanceof PanelContext == false)
            return 0;
        PanelContext pc = (PanelContext) panelContext;
        
        if (captureRawData instanceof DLNCaptureMap.CaptureEntry == false)
            return 0;
        DLNCaptureMap.CaptureEntry captureEntry =
             (DLNCaptureMap.CaptureEntry) captureRawData;
        
        if (captureEntry.captureType != pc.captureType)
            return 0;
        if ((captureEntry.captureID <= 0) || (captureEntry.captureID > 255))
            return 0;
        
        boolean idMatch = (pc.captureID == captureEntry.captureID);
        // An empty or missing panel name never counts as a name match, so unnamed panels can be
        // matched by ID alone.
        boolean nameMatch = (pc.captureName != null) && (pc.captureName.isEmpty () == false) &&
            pc.captureName.equals (captureEntry.captureName);
        
        int priority = 0;
        if (nameMatch && idMatch)
            priority = 3;
        else if (nameMatch && (pc.captureID != 0))
            priority = 2;
        else if (idMatch)
            priority = 1;
        return priority;
    }
    
    
    /**
     * Reports a panel without a captureID, or with captureID 0, as a wildcard; a captureID of any
     * other type gives 0, the same as a specific ID.
     */
    @Override
    protected int checkGeneric (WConfigPanel configPanel)
    {
        int captureID;
        
        Object captureIDObject = configPanel.getSetupValue ("captureID");
        if (captureIDObject instanceof Integer)
            captureID = ((Integer) captureIDObject).intValue ();
        else if (captureIDObject == null)
            captureID = 0;
        else
            return 0;
        
        return (captureID == 0) ? GENTYPE_WILDCARD : 0;
    }


    @Override
    protected ConfigSchema.Element findElementSchema (WConfigPanel dlnPanel, Object captureRawData)
    {
        if (captureRawData instanceof DLNCaptureMap.CaptureEntry)
            return dlnPanel.getElementSchema ().getChildSchema ("capture");
        return null;
    }
    
    
    /**
     * Rejects entries whose type or ID lies outside 0..255, and adds an entry with ID 0 only when
     * setChecked is true. The new panel gets the entry's type as its style text, the entry's ID
     * only when it is non-zero, and enabled set to false.
     */
    @Override
    protected WConfigPanel addConfigPanel (WConfigPanel dlnPanel, Object captureRawData,
         boolean setChecked) throws ParsecException
    {
        if (captureRawData instanceof DLNCaptureMap.CaptureEntry == false)
            return null;
        DLNCaptureMap.CaptureEntry captureEntry =
             (DLNCaptureMap.CaptureEntry) captureRawData;
        
        if (captureEntry.captureType < 0)
            return null;
        if (captureEntry.captureType > 255)
            return null;
        if (captureEntry.captureID < 0)
            return null;
        if (captureEntry.captureID > 255)
            return null;
        if ((captureEntry.captureID == 0) && (setChecked == false))
            return null;
        
        WConfigPanel captureConfigPanel =
             super.addConfigPanel (dlnPanel, captureRawData, setChecked);
        if (captureConfigPanel == null)
            return null;
        
        String captureType = ParsecTools.getServiceTypeText (captureEntry.captureType);
        captureConfigPanel.putAttrib ("style", captureType);
        
        if (captureEntry.captureID != 0)
            captureConfigPanel.putSetupValue ("captureID",
                 captureEntry.captureID);
        
        captureConfigPanel.putAttrib ("enabled", "false");
        
        return captureConfigPanel;
    }
    
    
}

// end of class DLNCaptureMerger
