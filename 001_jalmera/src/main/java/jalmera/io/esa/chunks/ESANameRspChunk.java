package jalmera.io.esa.chunks;

import jalmera.io.esa.ESAException;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Reply 0x124 to the name request 0x125: the device name in UTF-8 fills the payload.
 */
public class ESANameRspChunk extends ESAChunk
{
	private String name;

	public ESANameRspChunk()
	{
		super(0x124);
	}

	@Override
	protected void readBytes(ByteBuffer bb) throws ESAException
	{
		super.readBytes(bb);
		byte[] nameBytes = new byte[bb.remaining()];
		bb.get(nameBytes);
		name = new String(nameBytes, StandardCharsets.UTF_8);
	}

	public String getName()
	{
		return name;
	}
}
