/*
 * Holds the fields common to file locator messages: the next locator position and the table of
 * positions, which the 64-bit subclass fills on read and writes out.
 */
package jalmera.io.idn.messages;

abstract public class IDNFileLocatorMessage extends IDNFileMessage
{
    long nextLocatorFP;
    long[] locatorTable;
    
    IDNFileLocatorMessage()
    {
        super();
    }

    @Override
    protected void resetMembers()
    {
        super.resetMembers();
        
        nextLocatorFP = 0;
    }
    
    
    public void setNextLocatorFP(long fp)
    {
        nextLocatorFP = fp;
    }
    
    public long getNextLocatorFP()
    {
        return nextLocatorFP;
    }
    
    public long[] getLocatorTable()
    {
        return locatorTable;
    }
    
    @Override
    public String toString()
    {
        return String.format("IDNFileLocatorMessage");
    }
}
