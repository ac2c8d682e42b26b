package jalmera.io.idn.structs;

import jalmera.io.idn.IDNDataException;

import java.nio.ByteBuffer;

public class IDNStruct
{
	protected void resetMembers()
	{
	}
	
	/**
	 * Populate object members from file buffer in defined file order
	 * @param buffer
	 * @throws IDNDataException when data error or buffer overflow occurs
	 */
	protected void readBytes(ByteBuffer buffer) throws IDNDataException
	{
		// Subclasses must override both hooks; the base class rejects any read or write.
		throw new IDNDataException("Not implemented");
	}

	/**
	 * Transfer object members to file buffer in defined file order
	 * @param buffer
	 * @throws IDNDataException when buffer overflow occurs
	 */
	protected void writeBytes(ByteBuffer buffer) throws IDNDataException
	{
		throw new IDNDataException("Not implemented");
	}
	
	public void readFrom(ByteBuffer buffer) throws IDNDataException
	{
		resetMembers();
		// Reading always starts at position 0, whatever the current position.
		buffer.rewind();
		readBytes(buffer);
	}
	
	public ByteBuffer writeTo(ByteBuffer buffer) throws IDNDataException
	{
		// Resets position to 0 and limit to capacity, discarding the previous data window.
		buffer.clear();
		writeBytes(buffer);
		
		//set limit to the end of the written data
		buffer.limit(buffer.position());

		// Position equals the limit here, so a reader must rewind first, as readFrom does.
		return buffer;
	}

	@Override
	public String toString()
	{
		return String.format("IDNStruct");
	}
}
