package jalmera.io.netscan;

import java.net.InetSocketAddress;

/**
 * One socket address of a server, with the scan's error flags: 0x0001 scanned but not yet
 * confirmed by a direct reply, 0x0010 ambiguous (claimed by two servers), 0 clean.
 */
public class NetScanAddress
{
	InetSocketAddress inetSocketAddress;
	int errorFlags;

	public NetScanAddress(InetSocketAddress inetSocketAddress)
	{
		this.inetSocketAddress = inetSocketAddress;
	}

	public InetSocketAddress getInetSocketAddress()						{return inetSocketAddress;}

	@Override
	public String toString()
	{
		return inetSocketAddress + " (flags 0x" + Integer.toHexString(errorFlags) + ")";
	}
}
