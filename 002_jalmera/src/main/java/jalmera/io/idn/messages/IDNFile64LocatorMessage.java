/*
 * Parses and builds the 64-bit file locator message: after the IDNFileMessage header come 4 unused
 * bytes, the next locator position and a table of 8-byte file positions that fills the rest of the
 * message. Reading sizes the table from the bytes left, and writing emits the whole current table.
 */
package jalmera.io.idn.messages;

import jalmera.io.idn.IDNDataException;
import jalmera.io.idn.IDNFileConstants;

import java.nio.ByteBuffer;

public class IDNFile64LocatorMessage extends IDNFileLocatorMessage
{
    @Override
    protected void setContentID(int contentID)
    {
        if(contentID != IDNFileConstants.IDNVAL_CONTENTID_FILE64_LOCATOR)
            throw new RuntimeException("ContentID mismatch");
    }
    
    @Override
    protected void readBytes(ByteBuffer buffer) throws IDNDataException
    {
        super.readBytes(buffer);
        
        // Skipping the 4 unused bytes makes the next locator position start 8 bytes after the
        // message start.
        buffer.getInt();                                   // (+4) empty
        nextLocatorFP = buffer.getLong();                  // (+8)
        
        // read locatorTable
        if(buffer.remaining() == 0 || buffer.remaining() % 8 != 0)
            throw new IDNDataException("Invalid locator table");
        
        // Reaching here means the remaining bytes are a non-zero multiple of 8; for example 24
        // bytes give 3 locators, while 20 bytes would have failed the check.
        final int locatorCount = buffer.remaining() / 8;
        locatorTable = new long[locatorCount];
        
        for(int locatorIndex = 0; locatorIndex < locatorCount; locatorIndex++)
            locatorTable[locatorIndex] = buffer.getLong(); // (+8)

        
        // save this position as rewind-point
        buffer.mark(); 
    }
    
    @Override
    protected void writeBytes(ByteBuffer buffer) throws IDNDataException
    {
        super.writeBytes(buffer);

        buffer.putInt(0);                                  // (+4) empty
        buffer.putLong(nextLocatorFP);                     // (+8)
        
        // A null table is refused; an empty array writes no locator entries.
        if(locatorTable == null)
            throw new IDNDataException("Invalid locator table");
        
        final int locatorCount = locatorTable.length;
        
        for(int locatorIndex = 0; locatorIndex < locatorCount; locatorIndex++)
            buffer.putLong(locatorTable[locatorIndex]);    // (+8)

        // save this position as rewind-point
        buffer.mark();
    }
    
    @Override
    public int getContentID()
    {
       return IDNFileConstants.IDNVAL_CONTENTID_FILE64_LOCATOR;
    }
    
    @Override
    public String toString()
    {
        return String.format("IDNFile64LocatorMessage");
    }
}
