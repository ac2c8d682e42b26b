package jalmera.io.esa.chunks;

import jalmera.io.esa.ESAException;

import java.nio.ByteBuffer;

/**
 * One ESA message. Each chunk is one UDP datagram to or from the device's ESA_UDP_PORT, big-endian:
 * a 4-byte header, u16 msgID and u16 tag, then the payload that the message ID defines.
 * A request carries a tag of 1 to 65535 and its reply carries the same tag; chunks that the device
 * sends unasked, such as the 0x2000 log chunks, carry tag 0.
 * <ul>
 * <li>0x125 name request, no payload. Reply 0x124 (ESANameRspChunk): the device name in UTF-8,
 * the rest of the datagram.</li>
 * <li>0x401 log command: u8 cmd, u8 opt, u16 0, u16 param1, u16 param2. Reply 0x400, no payload.</li>
 * <li>0x2000 log chunk: u16 sessionID, u16 sequence, then line records (u16 lineNum, u8 lineClass,
 * u8 length, one byte per char), at most 1500 bytes of payload.</li>
 * </ul>
 */
public class ESAChunk
{
	public static final int ESA_UDP_PORT = 7256;
	public static final int HEADER_SIZE = 4;

	private int msgID;
	private int tag;

	public ESAChunk(int msgID)
	{
		this.msgID = msgID;
	}

	/**
	 * Subclasses call super.readBytes first, then read their payload.
	 */
	protected void readBytes(ByteBuffer bb) throws ESAException
	{
		msgID = bb.getShort() & 0xFFFF;
		tag = bb.getShort() & 0xFFFF;
	}

	/**
	 * Subclasses call super.writeBytes first, then write their payload.
	 */
	protected void writeBytes(ByteBuffer bb) throws ESAException
	{
		bb.putShort((short)msgID);
		bb.putShort((short)tag);
	}

	/**
	 * Writes the chunk with the given tag into the cleared buffer and flips it for sending.
	 */
	public ByteBuffer writeTo(ByteBuffer bb, int tag) throws ESAException
	{
		this.tag = tag;
		bb.clear();
		writeBytes(bb);
		bb.flip();
		return bb;
	}

	/**
	 * Reads one received datagram. The buffer is left at the start of any payload this class does
	 * not read itself.
	 */
	public static ESAChunk readFrom(ByteBuffer bb) throws ESAException
	{
		if(bb.remaining() < HEADER_SIZE)
		{
			throw new ESAException(-1, "Chunk too short (" + bb.remaining() + " bytes)");
		}
		ESAChunk chunk;
		if((bb.getShort(bb.position()) & 0xFFFF) == 0x124)
		{
			chunk = new ESANameRspChunk();
		}
		else
		{
			chunk = new ESAChunk(0);
		}
		chunk.readBytes(bb);
		return chunk;
	}

	public int getMsgID()
	{
		return msgID;
	}

	public int getTag()
	{
		return tag;
	}

	public String getHexMsgID()
	{
		return String.format("%04X", msgID);
	}
}
