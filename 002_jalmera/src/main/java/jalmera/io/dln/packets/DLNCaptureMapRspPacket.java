/*
 * Encodes and decodes the capture map response: after the base header come a four-byte header
 * holding header size, entry size and a count byte, then one 24-byte entry per capture with ID,
 * type, flags, a zero byte and a 20-byte name. Reading builds a new map and stores it only after
 * every entry passes its checks. Writing emits the entries of the set map and patches the count in
 * afterwards.
 */
package jalmera.io.dln.packets;

import jalmera.io.dln.DLNCaptureMap;
import jalmera.io.dln.DLNDataException;
import jalmera.io.dln.DLNTools;

import java.nio.ByteBuffer;
import java.util.Iterator;

public class DLNCaptureMapRspPacket extends DLNPacket {

	private DLNCaptureMap  captureMap = null;

	
	@Override
	protected  void resetMembers()
	{
		super.resetMembers();
		captureMap = null;
	}

	@Override
	protected void readBytes(ByteBuffer buffer)
		throws DLNDataException
	{
		super.readBytes(buffer);
	
		int  hdrSize, entrySize, first, count;
		int  capID, capType, captureFlags, reserved;
		
		// buffer: hdrSize ++ entrySize ++ reserved ++ count || captures
		
		if (buffer.remaining() < 1)
			throw new DLNDataException("CaptureMap response: Invalid length");

		// Absolute get leaves the position on the size byte until the size and the remaining
		// length have been checked.
		hdrSize = ((int)buffer.get(buffer.position())) & 255;
		if (hdrSize != 4)
			throw new DLNDataException("CaptureMap response: Invalid header size " + hdrSize);
		if (buffer.remaining() < hdrSize)
			throw new DLNDataException("CaptureMap response: Invalid packet size " + buffer.remaining() + " < " + hdrSize);
		buffer.position(buffer.position()+1);
		entrySize   = ((int)buffer.get()) & 255;
		reserved    = ((int)buffer.get()) & 255;
		// The fourth header byte is taken as the entry count, so 3 entries need exactly 72 bytes
		// after the header.
		count = first = ((int)buffer.get()) & 255;
		if (entrySize != 24)
			throw new DLNDataException("CaptureMap response: Invalid entry struct size " + entrySize);
		if (buffer.remaining() != count*entrySize)
			throw new DLNDataException("CaptureMap response: Invalid entry table " + buffer.remaining() + " " + count + " " + entrySize);
		
		// read map entries into capMap
		DLNCaptureMap  capMap = new DLNCaptureMap();
		for (int i=first; i<first+count; i++) {
			capID    = ((int)buffer.get()) & 255;
			capType  = ((int)buffer.get()) & 255;
			captureFlags = ((int)buffer.get()) & 255;
			reserved = ((int)buffer.get()) & 255;
			String capName = DLNTools.readStringField(buffer, 20);

			// ID 0 is rejected, so accepted IDs run from 1 to 255.
			if (capID == 0)
				throw new DLNDataException("CaptureMap response(service): Invalid captureID  " + capID);
			DLNCaptureMap.CaptureEntry  entry = new DLNCaptureMap.CaptureEntry(capID, capName);
			entry.captureType = capType;
			entry.flags = captureFlags;
			if (capMap.addCaptureEntry(entry) < 0)
				throw new DLNDataException("CaptureMap response(capture): Failed to add capture entry");
		}
		// Assigned only after the loop, so a failing entry leaves captureMap null as set by
		// resetMembers.
		this.captureMap = capMap;

		buffer.mark();
	}
	
	@Override
	protected void writeBytes(ByteBuffer buffer)
		throws DLNDataException
	{
		super.writeBytes(buffer);
	
		int  hdrSize, entrySize, first;
		int  entryCount, pos, cnt;

		// buffer: hdrSize ++ entrySize ++ first ++ count || captures
		hdrSize = 4;
		entrySize = 24;
		first   = 0;
		buffer.put((byte) hdrSize);
		buffer.put((byte) entrySize);
		buffer.put((byte) first);
		// write count later
		pos = buffer.position();
		buffer.put((byte) 0x00);
		
		if (captureMap != null) 
		{
			// write all map entries and count them
			entryCount = 0;
			Iterator<DLNCaptureMap.CaptureEntry>  it = captureMap.captureIterator();
			
			while (it.hasNext()) {
				DLNCaptureMap.CaptureEntry  entry = it.next();
				// captureID must be in 1..255
				if (entry.captureID < 1 || entry.captureID > 255) {
					throw new DLNDataException("Invalid captureID " + entry.captureID);
				}
				buffer.put((byte) entry.captureID);
				buffer.put((byte) entry.captureType);
				buffer.put((byte) entry.flags);				
				buffer.put((byte) 0x00);
				// A name of 20 UTF-8 bytes or more is shortened a character at a time until at
				// most 19 bytes remain, so at least one zero byte ends the field.
				DLNTools.writeStringField(buffer, entry.captureName, 20);				
				entryCount++;
			}
			cnt = entryCount;
		}
		else cnt = 0;
		
		// Absolute put writes the count without moving the position back from the end of the
		// entries.
		buffer.put(pos, (byte) cnt);
		
		buffer.mark();
	}

	
	public DLNCaptureMapRspPacket() {
		super(19);
	}

	
	public void setCaptureMap(DLNCaptureMap captureMap) {
		this.captureMap = captureMap;
	}

	public DLNCaptureMap getCaptureMap() {
		return captureMap;
	}

	@Override
	public String toString()
	{
		return String.format("DLNCaptureMapRspPacket");
	}
}
