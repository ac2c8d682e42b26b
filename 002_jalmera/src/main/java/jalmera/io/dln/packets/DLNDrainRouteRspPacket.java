/*
 * Decodes the drain route response, a four-byte header after the base header whose second byte is
 * the result code; writing throws.
 */
package jalmera.io.dln.packets;

import jalmera.io.dln.DLNDataException;

import java.nio.ByteBuffer;

/**
 * Drain route response packet.
 * <br/><br/>
 * Reads the result code of a drain route request; writing is not supported.
 */
public class DLNDrainRouteRspPacket extends DLNPacket
{
	private int  rteResult;  // result code

	
	@Override
	protected  void resetMembers()
	{
		super.resetMembers();
		rteResult = 0;
	}

	@Override
	protected void readBytes(ByteBuffer buffer)
		throws DLNDataException
	{
		super.readBytes(buffer);
	
		int   hdrSize, reserved1, reserved2;
		
		// buffer: hdrSize ++ result ++ reserved1 ++ reserved2
		
		if (buffer.remaining() < 1)
			throw new DLNDataException("Drain route response: Invalid length");

		// Absolute get leaves the position on the size byte; it is skipped only once the size and
		// remaining length check out.
		hdrSize = ((int)buffer.get(buffer.position())) & 255;
		if (hdrSize != 4)
			throw new DLNDataException("Drain route response: Invalid header size " + hdrSize);
		if (buffer.remaining() < hdrSize)
			throw new DLNDataException("Drain route response: Invalid packet size " + buffer.remaining() + " < " + hdrSize);

		buffer.position(buffer.position()+1);
		// Read as unsigned, so the result lies in 0 to 255; resetMembers sets it to 0 before each
		// read.
		rteResult = ((int)buffer.get()) & 255;
		reserved1 = ((int)buffer.get()) & 255;
		reserved2 = ((int)buffer.get()) & 255;
		
		// Marks the position after the four header bytes; any bytes beyond them are left unread.
		buffer.mark();
	}
	
	@Override
	protected void writeBytes(ByteBuffer buffer)
		throws DLNDataException
	{
		super.writeBytes(buffer);
	
		throw new DLNDataException("Not implemented");
	}
	
	
	public DLNDrainRouteRspPacket()
	{
		super(121);
	}

	
	public void    setResult(int rteResult) { this.rteResult = rteResult; }
	public int     getResult() { return rteResult; }

	
	@Override
	public String toString()
	{
		return String.format("DLNDrainRouteRspPacket");
	}
}
