/*
 * Encodes and decodes the scan response in a layout without a client group: after the base header,
 * a 40-byte block of header size, version and two reserved bytes, then a 16-byte unit ID field and
 * a 20-byte host name. Its fields go through the IDN helpers and unit ID type rather than the DLN
 * ones.
 */
package jalmera.io.dln.packets;

import jalmera.io.dln.DLNDataException;
import jalmera.io.idn.IDNTools;
import jalmera.io.idn.IDNUnitID;

import java.nio.ByteBuffer;

/**
 * Scan response packet.
 * <br/><br/>
 * Reports unit ID and host name.
 */
public class DLNScanRspPacket extends DLNPacket {

	private IDNUnitID  unitID;
	private String     hostName;

	
	@Override
	protected  void resetMembers() {
		super.resetMembers();
		unitID   = null;
		hostName = null;
	}

	@Override
	protected void readBytes(ByteBuffer buffer)
		throws DLNDataException
	{
		super.readBytes(buffer);
	
		int  hdrSize, version, reserved;
		
		// buffer: hdrSize ++ version ++ reserved || UnitID || HostName
		
		if (buffer.remaining() < 1)
			throw new DLNDataException("Scan response: Invalid length");

		// Absolute get leaves the position on the size byte; the packet is rejected unless it is
		// 40 and at least 40 bytes remain.
		hdrSize = ((int)buffer.get(buffer.position())) & 255;
		if (hdrSize != 40)
			throw new DLNDataException("Scan response: Invalid header size " + hdrSize);
		if (buffer.remaining() < hdrSize)
			throw new DLNDataException("Scan response: Invalid packet size " + buffer.remaining() + " < " + hdrSize);
			
		buffer.position(buffer.position()+1);
		version        = ((int)buffer.get()) & 255;
		reserved       = ((int) buffer.getShort()) & 65535;

		IDNUnitID uID = IDNTools.readUnitIDField(buffer, 16);
		String hName = IDNTools.readStringField(buffer, 20);

		this.unitID   = uID;
		this.hostName = hName;
		
		buffer.mark();
	}
	
	@Override
	protected void writeBytes(ByteBuffer buffer)
		throws DLNDataException
	{
		super.writeBytes(buffer);
	
		// Writes version 0; reading does not check the version, so packets of any version decode
		// the same way.
		buffer.put((byte) 40);
		buffer.put((byte) 0);
		buffer.putShort((short) 0x0000);

		IDNTools.writeUnitIDField(buffer, unitID, 16);
		IDNTools.writeStringField(buffer, hostName, 20);
		
		buffer.mark();
	}
	
	
	public DLNScanRspPacket() {
		// Uses the same command value 17 as the feed scan response, so the command byte alone does
		// not tell the two layouts apart.
		super(17);
		unitID = this.unitID;
	}

	
	public void    setUnitID(IDNUnitID unitID  ) { this.unitID   = unitID  ; }
	public IDNUnitID getUnitID() { return unitID; }

	public void  setHostName(String hostName) { this.hostName = hostName; }
	public String  getHostName() { return hostName; }

	
	@Override
	public String toString() {
		return String.format("DLNScanRspPacket");
	}
}
