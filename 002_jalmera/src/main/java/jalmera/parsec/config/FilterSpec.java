/*
 * Describes a filter style: what its lanes take in and put out, what its branches are called and
 * put out, and which dialog class belongs to it. The lane and branch specs are each held either as
 * one spec that applies to every index or as an array with one spec per index, and the accessors
 * resolve an index against whichever form is stored. equals and hashCode go by the style together
 * with the driver's ID.
 */
package jalmera.parsec.config;

public class FilterSpec
{
    
    // ****************************************************************
    // *               FilterSpec stored data
    // ****************************************************************
    
    
    private String style;
    /**
     * Holds a LaneSpec, a LaneSpec array, or anything else, which counts as no lanes.
     */
    private Object laneSpec;
    /**
     * Holds a BranchSpec, a BranchSpec array, or anything else, which counts as no branches.
     */
    private Object branchSpec;
    private Class<?> dialogClass;
    
    /**
     * Package-visible and not set by the constructor, so getDriverID gives null until code in this
     * package assigns a driver.
     */
    ConfigSchema.FilterDriver driver;
    
    
    public static class LaneSpec
    {
        public int inputType;
        public int outputType;
        
        public LaneSpec (int inputType, int outputType)
        {
            this.inputType = inputType;
            this.outputType = outputType;
        }
        
    }
    
    
    public static class BranchSpec
    {
        public String title;
        public int outputType;
        
        public BranchSpec (String title, int outputType)
        {
            this.title = title;
            this.outputType = outputType;
        }
        
    }
    
    
    
    public FilterSpec (String style, Object laneSpec, Object branchSpec, Class<?> dialogClass)
    {
        this.style = style;
        this.laneSpec = laneSpec;
        this.branchSpec = branchSpec;
        this.dialogClass = dialogClass;
    }
    
    
    public String getStyle ()
    {
        return style;
    }


    public ConfigSchema.FilterDriver getDriver ()
    {
        return driver;
    }


    public String getDriverID ()
    {
        return (driver != null) ? driver.getDriverID () : null;
    }


    /**
     * Returns -1 for one shared spec, the array length for per-lane specs and 0 otherwise, so
     * callers must read -1 as unbounded rather than as an error.
     */
    public int getLaneCount ()
    {
        int laneCount;
        if (laneSpec instanceof LaneSpec)
            // A single spec applies to any number of lanes
            laneCount = -1;
        else if (laneSpec instanceof LaneSpec [])
            laneCount = ((LaneSpec []) laneSpec).length;
        else
            laneCount = 0;
        return laneCount;
    }
    
    
    /**
     * Returns -1 for a negative index, for an index past a per-lane array, and when there is no
     * lane spec at all. Example: with an array of two specs index 5 gives -1, but with a single
     * spec index 5 gives that spec's input type.
     */
    public int getLaneInputType (int laneIndex)
    {
        if (laneIndex < 0)
            return -1;
        
        int inputType;
        if (laneSpec instanceof LaneSpec)
            inputType = ((LaneSpec) laneSpec).inputType;
        else if (laneSpec instanceof LaneSpec [])
        {
            LaneSpec [] laneSpecArray = (LaneSpec []) laneSpec;
            inputType = (laneIndex < laneSpecArray.length) ?
                laneSpecArray [laneIndex].inputType : -1;
        }
        else
            inputType = -1;
        return inputType;
    }


    /**
     * Resolves the index the same way as getLaneInputType, returning -1 in the same cases.
     */
    public int getLaneOutputType (int laneIndex)
    {
        if (laneIndex < 0)
            return -1;

        int outputType;
        if (laneSpec instanceof LaneSpec)
            outputType = ((LaneSpec) laneSpec).outputType;
        else if (laneSpec instanceof LaneSpec [])
        {
            LaneSpec [] laneSpecArray = (LaneSpec []) laneSpec;
            if (laneIndex < laneSpecArray.length)
                outputType = laneSpecArray [laneIndex].outputType;
            else
                outputType = -1;
        }
        else
            outputType = -1;
        return outputType;
    }


    /**
     * Same three cases as getLaneCount: -1 for one shared spec, the array length, or 0.
     */
    public int getBranchCount ()
    {
        int branchCount;
        if (branchSpec instanceof BranchSpec)
            // A single spec applies to any number of branches
            branchCount = -1;
        else if (branchSpec instanceof BranchSpec [])
            branchCount = ((BranchSpec []) branchSpec).length;
        else
            branchCount = 0;
        return branchCount;
    }


    /**
     * Null means a negative or out-of-range index or no branch spec; a shared spec gives its title
     * for any non-negative index.
     */
    public String getBranchTitle (int branchIndex)
    {
        if (branchIndex < 0)
            return null;

        String branchTitle;
        if (branchSpec instanceof BranchSpec)
            branchTitle = ((BranchSpec) branchSpec).title;
        else if (branchSpec instanceof BranchSpec [])
        {
            BranchSpec [] branchSpecArray = (BranchSpec []) branchSpec;
            branchTitle = (branchIndex < branchSpecArray.length) ?
                 branchSpecArray [branchIndex].title : null;
        }
        else
            branchTitle = null;
        return branchTitle;
    }


    /**
     * Resolves the index like getBranchTitle, with -1 in place of null.
     */
    public int getBranchOutputType (int branchIndex)
    {
        if (branchIndex < 0)
            return -1;

        int outputType;
        if (branchSpec instanceof BranchSpec)
            outputType = ((BranchSpec) branchSpec).outputType;
        else if (branchSpec instanceof BranchSpec [])
        {
            BranchSpec [] branchSpecArray = (BranchSpec []) branchSpec;
            outputType = (branchIndex < branchSpecArray.length) ?
                branchSpecArray [branchIndex].outputType : -1;
        }
        else
            outputType = -1;
        return outputType;
    }
    
    
    public Class<?> getDialogClass ()
    {
        return dialogClass;
    }
    
    
    /**
     * Equal when the driver IDs are both null or both equal, and both styles are non-null and
     * equal; lane specs, branch specs and dialog class are not compared.
     */
    @Override
    public boolean equals (Object obj)
    {
        boolean equal = false;
        if ((obj != null) && (obj instanceof FilterSpec))
        {
            FilterSpec otherSpec = (FilterSpec) obj;

            String thisDriverID = getDriverID ();
            String thatDriverID = otherSpec.getDriverID ();

            if (((thisDriverID != null) && (thatDriverID != null) &&
                  thisDriverID.equals (thatDriverID)) ||
                ((thisDriverID == null) && (thatDriverID == null)))
            {
                if ((style != null) && (otherSpec.style != null) &&
                    style.equals (otherSpec.style))
                    equal = true;
            }
        }
        return equal;
    }
    
    
    @Override
    public int hashCode ()
    {
        // Combines the same two values that equals compares, so equal specs also hash alike.
        String driverID = getDriverID ();
        int hash = (style != null) ? style.hashCode () : 0;
        hash = 31 * hash + ((driverID != null) ? driverID.hashCode () : 0);
        return hash;
    }
    
    
    @Override
    public String toString ()
    {
        // short description
        return style;
    }

}

// end of class FilterSpec
