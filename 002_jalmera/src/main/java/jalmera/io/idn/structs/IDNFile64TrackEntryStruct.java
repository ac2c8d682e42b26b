/*
 * Reads and writes the 64-bit layout of a track entry, in this order: service ID, service type and
 * flags as one byte each, one padding byte, a 20-byte name field, then five reserved 8-byte longs.
 * readBytes and writeBytes visit the fields in the same order, so an entry that is written reads
 * back with the same values.
 */
package jalmera.io.idn.structs;

import jalmera.io.idn.IDNDataException;
import jalmera.io.idn.IDNTools;

import java.nio.ByteBuffer;

/**
 * 64bit definition of the STREAM_DESC structure
 */
public class IDNFile64TrackEntryStruct extends IDNFileTrackEntryStruct
{
	@Override
	protected void readBytes(ByteBuffer buffer) throws IDNDataException
	{
		// Masking with 0xFF turns the signed byte into 0..255; for example, byte -1 becomes 255.
		serviceID = buffer.get() & 0xFF;
		serviceType = buffer.get() & 0xFF;
		flags = buffer.get() & 0xFF;
		buffer.get();//alignment
		trackName = IDNTools.readStringField(buffer, 20);
		
		//reserved 64bit fields, read and ignored
		buffer.getLong();
		buffer.getLong();
		buffer.getLong();
		buffer.getLong();
		buffer.getLong();
		
		// Marks the position after the last field, so a later reset() on this buffer returns here.
		buffer.mark();
	}
	
	@Override
	protected void writeBytes(ByteBuffer buffer) throws IDNDataException
	{
		// The cast keeps only the low 8 bits; for example, 256 is written as 0.
		buffer.put((byte)serviceID);
		buffer.put((byte)serviceType);
		buffer.put((byte)flags);
		buffer.put((byte)0);
		IDNTools.writeStringField(buffer, trackName, 20);
		
		//reserved 64bit fields, written as zero
		buffer.putLong(0L);
		buffer.putLong(0L);
		buffer.putLong(0L);
		buffer.putLong(0L);
		buffer.putLong(0L);

		buffer.mark();
	}
	
	@Override
	public String toString()
	{
		return String.format("IDNFile64TrackEntryStruct");
	}
}
