package jalmera.io.idn.packets;

import jalmera.io.idn.IDNDataException;

import java.nio.ByteBuffer;

/**
 * Base packet with a 4-byte header: command, client group in the low 4 bits of the flags byte, and
 * a 16-bit sequence.
 */
public class IDNPacket
{   
    private int command = 0;
    private int clientGroup = 0;
    private int sequence = 0;
    
    protected void resetMembers()
    {
        command = 0;
        clientGroup = 0;
        sequence = 0;
    }
    
    protected void readBytes(ByteBuffer buffer) throws IDNDataException
    {
        // The command byte from the buffer replaces the constructor's value and is not compared
        // with it.
        command = buffer.get() & 0xFF;
        final int clientGroup_flags = buffer.get() & 0xFF;
        sequence = buffer.getShort() & 0xFFFF;
        
        // The upper 4 bits of the flags byte are discarded.
        clientGroup = clientGroup_flags & 0x0F;
        
        buffer.mark();
       
        //NOTE: reimplement readBytes in subtypes
    }
    
    protected void writeBytes(ByteBuffer buffer) throws IDNDataException
    {
        // Only the low 4 bits are written; for example, group 0x13 goes out as 0x03. The flag bits
        // are always written as 0.
        final int clientGroup_flags = clientGroup & 0x0F;
                
        buffer.put((byte) command);
        buffer.put((byte) clientGroup_flags);
        // Only the low 16 bits are written: sequence 0x10001 goes out as 0x0001.
        buffer.putShort((short) sequence);
        
        buffer.mark();
        
      //NOTE: reimplement writeBytes in subtypes (and call super.writeBytes first)
    }
    
    public IDNPacket(int command)
    {
        this.command = command;
    }

    public int getCommand()
    {
        return command;
    }
    
    public void setClientGroup(int group)
    {
        clientGroup = group;
    }
    
    public int getClientGroup()
    {
        return clientGroup;
    }
    
    public void setSequence(int sequence)
    {
        this.sequence = sequence;
    }
    
    public int getSequence()
    {
        return sequence;
    }
    
    /* read from a buffer
     * 
     * Fills the packet with data from the given buffer
     */
    public void readFrom(ByteBuffer buffer) throws IDNDataException
    {
       resetMembers();
        
        // set bufferPosition to zero to start reading
        buffer.rewind();
        
        // read packet data from buffer
        readBytes(buffer);
    }
    
    /* write to a buffer
     * 
     * Writes the packet data to the given buffer and returns the buffer.
     */
    public ByteBuffer writeTo(ByteBuffer buffer) throws IDNDataException
    {
        // set buffer position to zero and
        // leave capacity, limit and mark undefined
        buffer.clear();
                
        // write data to buffer
        writeBytes(buffer);
        
        // set virtual buffer length for convenience
        buffer.limit(buffer.position());
        
        // return buffer with pos/limit set
        return buffer;
    }
 
    /* write to a buffer with given sequence(-counter)
     * as described above
     */
    public ByteBuffer writeTo(ByteBuffer buffer, int sequence) throws IDNDataException
    {
        // Stored in the packet, so later writeTo(buffer) calls reuse this sequence.
        this.sequence = sequence;
        
        return writeTo(buffer);
    } 
    
    @Override
    public String toString()
    {
        return String.format("IDNPacket %02X", command);
    }
}
