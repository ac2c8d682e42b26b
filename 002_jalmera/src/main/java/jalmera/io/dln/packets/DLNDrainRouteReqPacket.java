package jalmera.io.dln.packets;

import jalmera.io.dln.DLNDataException;
import jalmera.io.dln.DLNDrainSet;

import java.nio.ByteBuffer;
import java.util.Iterator;

/**
 * Drain route request packet.
 * <br/><br/>
 * Writes the route entries of a drain set; reading is not supported.
 */
public class DLNDrainRouteReqPacket extends DLNPacket
{
	private DLNDrainSet  drainSet = null;

	
	@Override
	protected  void resetMembers()
	{
		super.resetMembers();
		drainSet = null;
	}

	@Override
	protected void readBytes(ByteBuffer buffer)
		throws DLNDataException
	{
		super.readBytes(buffer);
		throw new DLNDataException("Not implemented");
	}
	
	@Override
	protected void writeBytes(ByteBuffer buffer)
		throws DLNDataException
	{
		super.writeBytes(buffer);
	
		DLNDrainSet.RouteEntry entry;
		int count;
		
		// drainSet must be set before writing.
		count = drainSet.getRouteCount();
		// A single entry is written without a header. An empty set writes nothing after the base
		// header.
		if (count > 1) {
			// header only written for more than one entry
			buffer.put((byte) 0x04);  // header size
			buffer.put((byte) count); // number of entries
			buffer.putShort((short) 0x0000);
		}

		Iterator<DLNDrainSet.RouteEntry>  it = drainSet.routeIterator();
		while (it.hasNext()) {
			entry = it.next();
			// Each entry is 28 bytes: size, cmd, flags, captureID, serviceID, bridgeType, then a
			// 2-byte port and a 20-byte address.
			buffer.put((byte) 28);  // entry size
			buffer.put((byte) entry.cmd);
			buffer.put((byte) entry.flags);
			buffer.put((byte) entry.captureID);
			buffer.put((byte) entry.serviceID);
			buffer.put((byte) entry.bridgeType);
			// Only the low 16 bits of port are written.
			buffer.putShort((short) entry.port);
			byte[] address = entry.address;
			// address field of 20 bytes, padded with 0x00
			for (int  i=0; i<20; i++) {
				// Addresses longer than 20 bytes are cut to 20.
				if (address != null && i<address.length)
					buffer.put(address[i]);
				else
					buffer.put((byte) 0x00);
			}
		}

		buffer.mark();
	}
	
	
	public DLNDrainRouteReqPacket()
	{
		// Command 120.
		super(120);
	}

	
	public void setDrainSet(DLNDrainSet drainSet) {
		this.drainSet = drainSet;
	}

	public DLNDrainSet getDrainSet() {
		return drainSet;
	}

	
	@Override
	public String toString()
	{
		return String.format("DLNDrainRouteReqPacket");
	}
}
