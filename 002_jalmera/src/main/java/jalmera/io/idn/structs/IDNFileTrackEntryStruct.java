/*
 * Holds the fields shared by track entry layouts, which subclasses fill from a byte buffer and
 * write back to one. IDNStruct.readFrom calls resetMembers before each read, which clears the
 * numbers to zero and the name to null.
 */
package jalmera.io.idn.structs;

/**
 * Definition of the STREAM_DESC structure
 */
public abstract class IDNFileTrackEntryStruct extends IDNStruct
{
	int serviceID;
	int serviceType;
	int flags;
	String trackName;
	
	/**
	 * Package-private and the class is abstract, so only subclasses in this package can create
	 * entries.
	 */
	IDNFileTrackEntryStruct()
	{
	}
	
	@Override
	protected void resetMembers()
	{
		serviceID = 0;
		serviceType = 0;
		flags  = 0;
		trackName = null;
	}
	
	public void setServiceID(int serviceID)
	{
		this.serviceID = serviceID;
	}
	
	public int getServiceID()
	{
		return this.serviceID;
	}

	public void setServiceType(int serviceType)
	{
		this.serviceType = serviceType;
	}
	
	public int getServiceType()
	{
		return this.serviceType;
	}
	
	public void setFlags(int flags)
	{
		this.flags = flags;
	}
	
	public int getFlags()
	{
		return this.flags;
	}
	
	public void setTrackName(String trackName)
	{
		this.trackName = trackName;
	}
	
	public String getTrackName()
	{
		return this.trackName;
	}
	
	@Override
	public String toString()
	{
		return String.format("IDNFileTrackEntryStruct");
	}
}
