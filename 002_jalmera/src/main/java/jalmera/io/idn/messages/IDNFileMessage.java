/*
 * Handles the 4-byte header common to file messages, a 2-byte message length followed by a 2-byte
 * content ID, before subclasses read or write their bodies. Concrete types must override
 * getContentID and setContentID, since the versions here throw.
 */
package jalmera.io.idn.messages;

import jalmera.io.idn.IDNDataException;

import java.nio.ByteBuffer;

public abstract class IDNFileMessage extends IDNMessage
{
    IDNFileMessage()
    {
        super();
    }
    
    // to be overridden by concrete message types
    protected void setContentID(int contentID)
    {
        throw new RuntimeException("Not implemented");
    }
    
    protected int getContentID()
    {
        throw new RuntimeException("Not implemented");
    }
    
    @Override
    protected void readBytes(ByteBuffer buffer) throws IDNDataException
    {
        // check (meta) message length
        final int msgLength = buffer.getShort() & 0xFFFF;
        
        // The whole message must fill the buffer up to its limit; for example, a length field of
        // 0x0090 needs a limit of 144 bytes.
        if(msgLength != buffer.limit())
        {
            final String message = String.format
            (
                "Buffer size mismatch. Expected %04X, got %04X",
                msgLength, buffer.limit()
            );
            
            throw new IDNDataException(message);
        }
        
        setContentID(buffer.getShort() & 0xFFFF);
        
        // save this position as rewind-point
        buffer.mark();        
    }
    
    /**
     * Writes a zero length as a placeholder, which IDNMessage.writeTo overwrites at offset 0 with
     * the final position, followed by the subclass's content ID.
     */
    @Override
    protected void writeBytes(ByteBuffer buffer) throws IDNDataException
    {
        // write dummy length (+2)
        buffer.putShort((short)0); 
        
        // write message header
        buffer.putShort((short) getContentID());    // (+2)
        
        // save this position as rewind-point
        buffer.mark();
    }
    
    @Override
    public String toString()
    {
        return String.format("IDNFileMessage");
    }
}
