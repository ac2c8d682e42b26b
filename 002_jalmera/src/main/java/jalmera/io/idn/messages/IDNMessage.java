package jalmera.io.idn.messages;

import jalmera.io.idn.IDNDataException;

import java.nio.ByteBuffer;

public class IDNMessage
{
    protected void resetMembers()
    {
        //TODO: reset members in child classes
    }
    
    protected void readBytes(ByteBuffer buffer) throws IDNDataException
    {
        throw new IDNDataException("Not implemented");
    }
    
    protected void writeBytes(ByteBuffer buffer) throws IDNDataException
    {
        throw new IDNDataException("Not implemented");
    }
    
    /* read from a buffer
     * 
     * Fills the message with data from the given buffer
     */
    public void readFrom(ByteBuffer buffer) throws IDNDataException
    {
        // Subclasses reset their fields before the new values are read.
        resetMembers();
        
        // set bufferPosition to zero to start reading
        buffer.rewind();
        
        // read message data from buffer
        readBytes(buffer);       
    }
    
    /* write to a buffer
     * 
     * Writes the message data to the given buffer and returns the buffer.
     * An IDNDataException will be thrown if the message is too large.
     */
    public ByteBuffer writeTo(ByteBuffer buffer) throws IDNDataException
    {
        // set buffer position to zero and
        // leave capacity, limit and mark undefined
        buffer.clear();
        
        // write data to buffer
        writeBytes(buffer);
        
        // store message size and write it at offset 0    
        final int msgSize = buffer.position();
        // The limit is trimmed before the size check, so on failure the buffer already ends at
        // msgSize.
        buffer.limit(msgSize);
        
        // 0xFF00 is 65280 bytes. A buffer too small for the body fails earlier with
        // BufferOverflowException from the put calls.
        if(msgSize > 0xFF00) // TODO: maybe a safety surplus?
        {
            String message = "Message size error (" + msgSize + " bytes)";
            throw new IDNDataException(message);
        }
        
        // This is an absolute put, so the position stays at msgSize and remaining() is 0. Callers
        // send bytes 0 up to the limit.
        buffer.putShort(0, (short) msgSize);
        
        return buffer;        
    }
    
    @Override
    public String toString()
    {
        return String.format("IDNMessage");
    }
}
