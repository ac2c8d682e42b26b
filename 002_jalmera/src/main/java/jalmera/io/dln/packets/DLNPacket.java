package jalmera.io.dln.packets;

import jalmera.io.dln.DLNDataException;

import java.nio.ByteBuffer;

/**
 * Base class for all generic Data-Link Network packets.<br/>
 * Contains all basic functionality for reading and writing DLN headers.
 * <ul>
 * <li>Header - <i>Command</i> + reserved byte + <i>Sequence</i> - basic access for packet handling</li>
 * <li>Body - set and query data from DLN packet body</li>
 * </ul>
 */
public class DLNPacket {

	/**
	 * The base header is 4 bytes: command, a reserved 0x00 and a 16-bit sequence.
	 */
	private int  command  = 0;
	private int  sequence = 0;

	
	protected  void resetMembers() {
		command  = 0;
		sequence = 0;
	}

	protected void readBytes(ByteBuffer buffer)
		throws DLNDataException
	{
		int  reserved;
		
		command  = ((int)buffer.get()) & 255;
		reserved = ((int)buffer.get()) & 255;
		// The sequence is read unsigned, 0..65535.
		sequence = ((int) buffer.getShort()) & 65535;
		// Marks the end of the header. Subclasses re-mark at the end of their body.
		buffer.mark();
	}
	
	protected void writeBytes(ByteBuffer buffer)
		throws DLNDataException
	{
		buffer.put((byte) command);
		buffer.put((byte) 0x00);
		// Only the low 16 bits of the sequence are written.
		buffer.putShort((short) sequence);
		buffer.mark();
	}
	
	public DLNPacket(int command)
	{
		this.command = command;
	}
	
	public int  getCommand() { return command; }

	public void setSequence(int sequence) { this.sequence = sequence;  }
	public int  getSequence() { return sequence; }
	
	
	public void readFrom(ByteBuffer buffer)
		throws DLNDataException
	{
		resetMembers();  // restore default values before reading packet bytes
		// Reading always starts at position 0, whatever the current position. The limit is left as
		// it is.
		buffer.rewind();
		readBytes(buffer);  // on error, fields may be partially modified
	}

	public ByteBuffer writeTo(ByteBuffer buffer)
		throws DLNDataException
	{
		buffer.clear();  // reset position and limit
		writeBytes(buffer);
		// The limit marks the end of the packet. The position is also left at the end, so rewind
		// before reading the bytes back.
		buffer.limit(buffer.position());
		return buffer;
	}

	public ByteBuffer writeTo(ByteBuffer buffer, int sequence)
		throws DLNDataException
	{
		// The sequence is stored, so later writeTo calls without a sequence reuse it.
		this.sequence = sequence;
		return writeTo(buffer);
	}

	
	@Override
	public String toString() {
		return String.format("DLNPacket %02X", command);
	}
}
