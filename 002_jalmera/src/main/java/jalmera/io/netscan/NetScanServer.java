/*
 * Describes a discovered host, identified by a non-null host ID, together with its known addresses
 * and a default address. The host counts as reachable only when a default address exists, and
 * equality compares host IDs.
 */
package jalmera.io.netscan;

import java.net.InetSocketAddress;

public class NetScanServer
{
	Object hostID;
	String hostName;
	NetScanAddress[] addresses;
	InetSocketAddress defaultAddress;

	public NetScanServer(Object hostID, InetSocketAddress address)
	{
		if (hostID == null) throw new IllegalArgumentException("Invalid hostID parameter");

		this.hostID = hostID;
		
		//set given address as only reachable address, at least
		if (address != null)
		{
			addresses = new NetScanAddress[1];
			addresses[0] = new NetScanAddress(address);
			defaultAddress = address;
		}
		else
		{
			addresses = new NetScanAddress[0];
			defaultAddress = null;
		}
	}

	public NetScanServer(Object hostID)
	{
		this(hostID, null);
	}
	
	public Object getHostID()
	{
		return hostID;
	}
	
	public String getHostName()
	{
		return hostName;
	}

	public boolean isReachable()
	{
		return defaultAddress != null;
	}
	
	public InetSocketAddress getDefaultAddress()						{return defaultAddress;}

	public NetScanAddress[] getAddresses()								{return addresses;}
	
	@Override
	public boolean equals(Object other)
	{
		// Object.equals tests identity, so the same instance matches at once.
		if (super.equals(other)) return true;
		
		if (other instanceof NetScanServer == false) return false;

		return this.hostID.equals(((NetScanServer)other).hostID);
	}
}
