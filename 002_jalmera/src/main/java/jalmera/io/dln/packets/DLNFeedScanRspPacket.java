/*
 * Encodes and decodes the scan response: after the base header comes a 40-byte block of header
 * size, version, a reserved byte and a client group byte, then a 16-byte unit ID field and a
 * 20-byte host name. The version decides the client group: version 2 carries it in the low four
 * bits, and reading version 1 sets it to -1.
 */
package jalmera.io.dln.packets;

import jalmera.io.dln.DLNDataException;
import jalmera.io.dln.DLNTools;
import jalmera.io.dln.DLNUnitID;

import java.nio.ByteBuffer;

/**
 * Scan response packet.
 * <br/><br/>
 * Reports unit ID, host name and client group.
 */
public class DLNFeedScanRspPacket extends DLNPacket {

	private int       idnClientGroup;
	private DLNUnitID unitID;
	private String    hostName;

	
	@Override
	protected  void resetMembers() {
		super.resetMembers();
		idnClientGroup = 0;
		unitID   = null;
		hostName = null;
	}

	@Override
	protected void readBytes(ByteBuffer buffer)
		throws DLNDataException
	{
		super.readBytes(buffer);
	
		int  hdrSize, version, reserved, clientGroup;
		
		// buffer: hdrSize ++ version ++ reserved ++ clientGroup || UnitID || HostName
		
		if (buffer.remaining() < 1)
			throw new DLNDataException("Scan response: Invalid length");

		hdrSize = ((int)buffer.get(buffer.position())) & 255;
		// The fixed size 40 is 4 header bytes plus 16 ID bytes plus 20 name bytes.
		if (hdrSize != 40)
			throw new DLNDataException("Scan response: Invalid header size " + hdrSize);
		if (buffer.remaining() < hdrSize)
			throw new DLNDataException("Scan response: Invalid packet size " + buffer.remaining() + " < " + hdrSize);
			
		buffer.position(buffer.position()+1);
		version        = ((int)buffer.get()) & 255;
		reserved       = ((int)buffer.get()) & 255;
		clientGroup    = ((int)buffer.get()) & 255;
		
		// Returns null when the length byte exceeds 15 but still consumes all 16 bytes, so the
		// host name is read from the right offset.
		DLNUnitID uID = DLNTools.readUnitIDField(buffer, 16);
		String hName = DLNTools.readStringField(buffer, 20);

		this.unitID   = uID;
		this.hostName = hName;
		// client group only from version 2 on, otherwise -1
		this.idnClientGroup = (version >= 2) ? (clientGroup & 0x0F) : -1;
		
		buffer.mark();
	}
	
	@Override
	protected void writeBytes(ByteBuffer buffer)
		throws DLNDataException
	{
		super.writeBytes(buffer);
	
		// version 2 with client group if set, otherwise version 1
		
		if (idnClientGroup >= 0) {
			// Since the field starts at 0 and the setter allows only 0 to 15, version 2 is written
			// unless a read of a version 1 packet set it to -1; group 5 goes out as bytes 40, 2,
			// 0, 5.
			int version = 2;
			int reserved = 0;
			byte idnClientGroup_set = (byte) (idnClientGroup & 0x0F);
			buffer.put((byte) 40);  // HeaderSize
			buffer.put((byte) version);  // Version
			buffer.put((byte) reserved);  // reserved
			buffer.put(idnClientGroup_set);  // client group
		}
		else {
			buffer.put((byte) 40);  // HeaderSize
			buffer.put((byte) 1);  // Version
			buffer.putShort((short) 0x0000);  // reserved
		}

		// Throws IllegalArgumentException for an ID of 15 bytes or more, since one of the 16 bytes
		// holds the length.
		DLNTools.writeUnitIDField(buffer, unitID, 16);
		DLNTools.writeStringField(buffer, hostName, 20);
		
		buffer.mark();
	}
	
	
	public DLNFeedScanRspPacket() {
		super(17);
		unitID = this.unitID;
	}

	
	public void    setUnitID(DLNUnitID unitID  ) { this.unitID   = unitID  ; }
	public DLNUnitID getUnitID() { return unitID; }

	public void  setHostName(String hostName) { this.hostName = hostName; }
	public String  getHostName() { return hostName; }

	/**
	 * Negative values are rejected here, so -1 only comes from reading a version 1 packet.
	 */
	public void setIDNClientGroup(int idnClientGroup) {
		if (idnClientGroup >= 0 && idnClientGroup <= 15)
			this.idnClientGroup = idnClientGroup;
		else
			throw new IllegalArgumentException("Client group argument must be in range 0..15");
	}
	public int getIDNClientGroup() { return idnClientGroup; }

	
	@Override
	public String toString() {
		return String.format("DLNScanRspPacket");
	}
}
