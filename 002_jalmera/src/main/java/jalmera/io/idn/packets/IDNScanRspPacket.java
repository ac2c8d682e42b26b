/*
 * Reads and writes the scan response packet that follows the 4-byte IDNPacket header. The body
 * holds a size byte, the protocol version, the status, a reserved byte, a 16-byte unit ID and a
 * host name field. Reading accepts a 36- or 40-byte header, and its size picks a 16- or 20-byte
 * host name; writing always uses the 40-byte form. Bytes after the header are left unread.
 */
package jalmera.io.idn.packets;

import jalmera.io.idn.IDNDataException;
import jalmera.io.idn.IDNTools;
import jalmera.io.idn.IDNUnitID;

import java.nio.ByteBuffer;

public class IDNScanRspPacket extends IDNPacket
{   
    private int protocolVersion;
    private int status;
    private IDNUnitID unitID;
    private String hostName;
    
    @Override
    protected void resetMembers()
    {
        super.resetMembers();
        
        unitID = null;
        hostName = null;
    }
    
    @Override
    protected void readBytes(ByteBuffer buffer) throws IDNDataException
    {
        super.readBytes(buffer);
        
        // check if packet is large enough to hold a struct size field
        if(buffer.remaining() < 1)
            throw new IDNDataException("Scan response: Invalid length");
        
        // get struct size field
        final int headerSize_peek = buffer.get(buffer.position()) & 0xFF;
        
        // validate header size
        if(headerSize_peek != 36 && headerSize_peek != 40)
            throw new IDNDataException("Scan response: Invalid header size " + headerSize_peek);
        
        // check if packet is large enough to hold the header
        if(buffer.remaining() < headerSize_peek)
            throw new IDNDataException("Scan response: Invalid packet size " + buffer.remaining() + " < " + headerSize_peek);
        
        // The size byte was peeked with an absolute get, which does not move the position, so it
        // could be checked before anything was consumed; here it is skipped.
        buffer.position(buffer.position() + 1); // headerSize field
        
        protocolVersion = buffer.get() & 0xFF;
        status = buffer.get() & 0xFF;
        // The reserved byte is consumed and discarded so that the unit ID starts at header offset
        // 4.
        final int reserved = buffer.get() & 0xFF;           
        unitID = IDNTools.readUnitIDField(buffer, 16);
        // The 4 fixed bytes plus the 16-byte unit ID leave 16 bytes of name in a 36-byte header
        // and 20 in a 40-byte one.
        hostName = IDNTools.readStringField(buffer, headerSize_peek == 36 ? 16 : 20);
        
        // save this position as rewind-point
        buffer.mark();
    }
    
    @Override
    protected void writeBytes(ByteBuffer buffer) throws IDNDataException
    {
        super.writeBytes(buffer);
        
        // Writes always use the 40-byte layout with a 20-byte host name, so a packet read from a
        // 36-byte header is written back 4 bytes longer.
        final int headerSize = 40;
                
        buffer.put((byte) headerSize);
        buffer.put((byte) protocolVersion);
        buffer.put((byte) status);
        buffer.put((byte) 0);
        IDNTools.writeUnitIDField(buffer, unitID, 16);
        IDNTools.writeStringField(buffer, hostName, 20);
        
        buffer.mark();
    }
    
    public IDNScanRspPacket()
    {
        super(0x11);
        unitID = unitID;
    }
    
    
    public void setProtocolVersion(int protocolVersion)
    {
        this.protocolVersion = protocolVersion;
    }
    
    public int getProtocolVersion()
    {
        return protocolVersion;
    }
    
    public void setStatus(int status)
    {
        this.status = status;
    }
    
    public int getStatus()
    {
        return status;
    }
    
    public void setUnitID(IDNUnitID unitID)
    {
        this.unitID = unitID;
    }
    
    public IDNUnitID getUnitID()
    {
        return unitID;
    }
    
    public void setHostName(String hostName)
    {
        this.hostName = hostName;
    }
    
    public String getHostName()
    {
        return hostName;
    }
    
    @Override
    public String toString()
    {
        return String.format("IDNScanRspPacket");
    }
}
