/*
 * Carries the outcome of a scan: the handlers used, any exception, the log text and a broadcast
 * reply count.
 */
package jalmera.io.netscan;

public class NetScanResult
{
	NetScanHandler[] scanHandlers;
	Throwable xpt;
	String log;
	int broadcastReplyCount;

	NetScanResult(NetScanHandler[] scanHandlers)
	{
		this.scanHandlers = scanHandlers;
	}
	
	public NetScanHandler[] getScanHandlers()		{return scanHandlers;}
	public Throwable getException()					{return xpt;}
	public String getLog()							{return log;}
}
