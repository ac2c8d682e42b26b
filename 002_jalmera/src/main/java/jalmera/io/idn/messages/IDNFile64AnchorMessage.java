/*
 * Parses and builds the 64-bit file anchor message body that follows the 4-byte length and content
 * ID header from IDNFileMessage. After the header, a fixed 124-byte block holds the stream name,
 * the next anchor position, the duration and four movie values. The remaining slots in that block
 * are skipped on read and written as zeros. The rest of the buffer is a track table of 64-byte
 * entries, read until no bytes remain. Both directions finish by marking the buffer position.
 */
package jalmera.io.idn.messages;

import jalmera.io.idn.IDNDataException;
import jalmera.io.idn.IDNFileConstants;
import jalmera.io.idn.IDNTools;
import jalmera.io.idn.structs.IDNFile64TrackEntryStruct;
import jalmera.io.idn.structs.IDNFileTrackEntryStruct;

import java.nio.ByteBuffer;

public class IDNFile64AnchorMessage extends IDNFileAnchorMessage
{
    @Override
    protected void setContentID(int contentID)
    {
        // Called from IDNFileMessage.readBytes with the header's content ID, so any other message
        // type aborts the read with a RuntimeException rather than an IDNDataException.
        if(contentID != IDNFileConstants.IDNVAL_CONTENTID_FILE64_ANCHOR)
            throw new RuntimeException("ContentID mismatch");
    }
    
    @Override
    protected void readBytes(ByteBuffer buffer) throws IDNDataException
    {
        super.readBytes(buffer);
        
        streamName = IDNTools.readStringField(buffer, 20); // (+20)
        nextAnchorFP = buffer.getLong();                   // (+8)
        buffer.getLong();                                  // (+8)
        buffer.getLong();                                  // (+8)
        // Masking widens the 4 bytes as unsigned, so a stored 0xFFFFFFFF reads as 4294967295
        // instead of -1.
        durationMS = buffer.getInt() & 0xFFFFFFFFL;        // (+4)
        buffer.getInt();                                   // (+4)
        buffer.getLong();                                  // (+8)
        buffer.getLong();                                  // (+8)
        buffer.getLong();                                  // (+8)
        buffer.getLong();                                  // (+8)
        buffer.getLong();                                  // (+8)
        movieFirstFP = buffer.getLong();                   // (+8)
        movieLastFP = buffer.getLong();                    // (+8)
        movieLength = buffer.getLong();                    // (+8)
        movieLocatorFP = buffer.getLong();                 // (+8)
        // (=124)
        
        // read track table
        while(buffer.remaining() != 0)
        {
            // Each track entry is parsed from a 64-byte slice starting here. Reading the slice
            // does not move this buffer, so the position is advanced by exactly 64 afterwards,
            // whatever the entry consumed. If fewer than 64 bytes remain, setting the slice limit
            // throws IllegalArgumentException.
            final int startPosition = buffer.position();   
            final int structSize = 64;
            
            final ByteBuffer structBuffer = buffer.slice();
            structBuffer.limit(structSize);
            
            IDNFile64TrackEntryStruct trackStruct = new IDNFile64TrackEntryStruct();
            trackStruct.readFrom(structBuffer);
            
            trackEntries.add(trackStruct);
            buffer.position(startPosition + structSize);
        }
        
        // save this position as rewind-point
        buffer.mark(); 
    }
    
    @Override
    protected void writeBytes(ByteBuffer buffer) throws IDNDataException
    {
        super.writeBytes(buffer);

        IDNTools.writeStringField(buffer, streamName, 20); // (+20)
        buffer.putLong(nextAnchorFP);                      // (+8)
        buffer.putLong(0);                                 // (+8)
        buffer.putLong(0);                                 // (+8)
        // The cast keeps the low 32 bits; setDurationMS limits the value to 0..0xFFFFFFFF, so it
        // reads back unchanged.
        buffer.putInt((int) durationMS);                   // (+4)
        buffer.putInt(0);                                  // (+4)
        buffer.putLong(0);                                 // (+8)
        buffer.putLong(0);                                 // (+8)
        buffer.putLong(0);                                 // (+8)
        buffer.putLong(0);                                 // (+8)
        buffer.putLong(0);                                 // (+8)
        buffer.putLong(movieFirstFP);                      // (+8)
        buffer.putLong(movieLastFP);                       // (+8)
        buffer.putLong(movieLength);                       // (+8)
        buffer.putLong(movieLocatorFP);                    // (+8)
        // (=124)
        
        // write track table
        final int trackCount = trackEntries.size();
        
        for(int trackIndex = 0; trackIndex < trackCount; trackIndex++)
        {
            IDNFileTrackEntryStruct trackStruct = trackEntries.get(trackIndex);
            
            // The list may hold any track entry type, but this layout only takes 64-byte File64
            // entries; entries before a mismatched one have already been written when the
            // exception is thrown.
            if(!(trackStruct instanceof IDNFile64TrackEntryStruct))
                throw new IDNDataException("Track entry type mismatch (not File64)");
            
            trackStruct.writeTo(buffer);          
        }
        
        // save this position as rewind-point
        buffer.mark();
    }
    
    @Override
    public int getContentID()
    {
       return IDNFileConstants.IDNVAL_CONTENTID_FILE64_ANCHOR;
    }
    
    @Override
    public String toString()
    {
        return String.format("IDNFile64AnchorMessage");
    }
}
