/*
 * Reads and writes the service map response packet, which lists relays and services after the
 * 4-byte IDNPacket header. A 4-byte header gives its own size, the entry size and the relay and
 * service counts. Then come all relay entries followed by all service entries, each 24 bytes:
 * service ID, service type, flags, relay number and a 20-byte name. Reading validates the sizes
 * and entry fields and builds an IDNServiceMap, attaching services to relays by number. Writing
 * emits the map's relays and services and patches the two counts after iterating.
 */
package jalmera.io.idn.packets;

import jalmera.io.idn.IDNDataException;
import jalmera.io.idn.IDNServiceMap;
import jalmera.io.idn.IDNTools;

import java.nio.ByteBuffer;
import java.util.Iterator;

public class IDNServiceMapRspPacket extends IDNPacket
{    
    private IDNServiceMap serviceMap = null;
    
    @Override
    protected void resetMembers()
    {
        super.resetMembers();
        serviceMap = null;
    }
    
    @Override
    protected void readBytes(ByteBuffer buffer) throws IDNDataException
    {
        super.readBytes(buffer);
        
        // check if packet is large enough to hold a struct size field
        if(buffer.remaining() < 1)
            throw new IDNDataException("ServiceMap response: Invalid length");
        
        // get struct size field
        final int headerSize_peek = buffer.get(buffer.position()) & 0xFF;
        
        // validate header size
        if(headerSize_peek != 4)
            throw new IDNDataException("ServiceMap response: Invalid header size " + headerSize_peek);
        
        // check if packet is large enough to hold the header
        if(buffer.remaining() < headerSize_peek)
            throw new IDNDataException("ServiceMap response: Invalid packet size " + buffer.remaining() + " < " + headerSize_peek);
        
        // Skips the size byte, which was read with an absolute get so it could be checked to be 4
        // before the position moved.
        buffer.position(buffer.position() + 1); // headerSize field
        
        // The next three unsigned bytes give the entry size and the relay and service counts, so
        // each count is at most 255.
        final int entryStructSize = buffer.get() & 0xFF;
        final int relayMapSize = buffer.get() & 0xFF;
        final int serviceMapSize = buffer.get() & 0xFF;
        
        final int entryCount = relayMapSize + serviceMapSize;
        
        if(entryStructSize != 24)
            throw new IDNDataException("ServiceMap response: Invalid entry struct size " + entryStructSize);
        
        // The remaining bytes must match the entry table exactly; for example, 2 relays and 3
        // services need 5 * 24 = 120 bytes, and extra or missing bytes fail.
        if(buffer.remaining() != entryStructSize * entryCount)
            throw new IDNDataException("ServiceMap response: Invalid entry table " + buffer.remaining() + " " + entryCount + " " + entryStructSize);
        
        // The map is built locally and stored only after every entry passes, so a failed read
        // leaves serviceMap null from resetMembers.
        IDNServiceMap serviceMap = new IDNServiceMap();
        
        // read relay-structs
        for(int n = 0; n < relayMapSize; n++)
        {
            final int serviceID = buffer.get() & 0xFF;
            final int serviceType = buffer.get() & 0xFF;
            final int flags = buffer.get() & 0xFF;
            final int relayNumber = buffer.get() & 0xFF;        
            final String relayName = IDNTools.readStringField(buffer, 20);

            // Relay entries are marked by a zero service ID and type, and they need a non-zero
            // relay number.
            if(serviceID != 0x00)
                throw new IDNDataException("ServiceMap response(relay): Invalid serviceID  " + serviceID);
            if(serviceType != 0x00)
                throw new IDNDataException("ServiceMap response(relay): Invalid serviceType  " + serviceType);            
            if(relayNumber == 0x00)
                throw new IDNDataException("ServiceMap response(relay): Invalid relayNumber  " + relayNumber);
            
            
            IDNServiceMap.RelayEntry relayEntry = new IDNServiceMap.RelayEntry(relayNumber, relayName);           
            relayEntry.flags = flags;

            serviceMap.addRelayEntry(relayEntry);
        }
        
        // read service-structs
        for(int n = 0; n < serviceMapSize; n++)
        {
            final int serviceID = buffer.get() & 0xFF;
            final int serviceType = buffer.get() & 0xFF;
            final int flags = buffer.get() & 0xFF;
            final int relayNumber = buffer.get() & 0xFF;        
            final String serviceName = IDNTools.readStringField(buffer, 20);

            if(serviceID == 0x00)
                throw new IDNDataException("ServiceMap response(service): Invalid serviceID  " + serviceID);
                           
            
            IDNServiceMap.ServiceEntry serviceEntry = new IDNServiceMap.ServiceEntry(serviceID, serviceName);
            serviceEntry.serviceType = serviceType;
            serviceEntry.flags = flags;

            // Relays are added first so that a service can be linked to the relay with its number;
            // a negative result is reported as an invalid relay number.
            int insertResult = serviceMap.addServiceEntry(serviceEntry, relayNumber);
            if(insertResult < 0)
                throw new IDNDataException("ServiceMap response(service): Invalid relayNumber  " + relayNumber);
        }
        
        this.serviceMap = serviceMap;
        
        // save this position as rewind-point
        buffer.mark();
    }
    
    @Override
    protected void writeBytes(ByteBuffer buffer) throws IDNDataException
    {
        super.writeBytes(buffer);
        
        buffer.put((byte) 4);
        buffer.put((byte) 24);
        
        int relayMapSize = 0;
        int serviceMapSize = 0;
        
        // The count bytes are written as zeros and their offsets kept, because the counts are
        // known only after iterating the map.
        final int relaySizeOffset = buffer.position();
        buffer.put((byte) 0);
        
        final int serviceSizeOffset = buffer.position();
        buffer.put((byte) 0);
        
        // write relay-structs
        if(this.serviceMap != null)
        {
            Iterator<IDNServiceMap.RelayEntry> itr = this.serviceMap.relayIterator();
            
            while(itr.hasNext())
            {
                IDNServiceMap.RelayEntry entry = itr.next();
                
                buffer.put((byte)0); // serviceID
                buffer.put((byte)0); // serviceType
                buffer.put((byte)entry.flags);
                buffer.put((byte)entry.relayNumber);
                IDNTools.writeStringField(buffer, entry.relayName, 20);
                
                relayMapSize++;
            }
        }
        
        // write service-structs
        if(this.serviceMap != null)
        {
            Iterator<IDNServiceMap.ServiceEntry> itr = this.serviceMap.serviceIterator();
            
            while(itr.hasNext())
            {
                IDNServiceMap.ServiceEntry entry = itr.next();
                
                IDNServiceMap.RelayEntry relayEntry = entry.parentRelay;
                // A service without a parent relay is written with relay number 0.
                final int relayNumber = relayEntry != null ? relayEntry.relayNumber : 0;
                
                buffer.put((byte)entry.serviceID);
                buffer.put((byte)entry.serviceType);
                buffer.put((byte)entry.flags);
                buffer.put((byte)relayNumber);
                IDNTools.writeStringField(buffer, entry.serviceName, 20);
                
                serviceMapSize++;
            }
        }
        
        // Absolute puts patch the counts without moving the position; each count is cast to a
        // byte, so 256 entries would be written as 0.
        buffer.put(relaySizeOffset, (byte) relayMapSize);
        buffer.put(serviceSizeOffset, (byte) serviceMapSize);
        
        buffer.mark();
    }
    
    public IDNServiceMapRspPacket()
    {
        super(0x13);
    }
    
    public void setServiceMap(IDNServiceMap serviceMap)
    {
        this.serviceMap = serviceMap;
    }
    
    public IDNServiceMap getServiceMap() 
    {
        return serviceMap;
    }
    
    @Override
    public String toString()
    {
        return String.format("IDNServiceMapRspPacket");
    }
}
