/*
 * Base class for one scan protocol. Subclasses supply the task name, ports and query buffers, and
 * they parse replies into NetScanServer objects. Servers that are found are kept in a map keyed by
 * host ID. The default hooks do nothing or return null, and getTaskName and getPortNumbers throw
 * until a subclass overrides them. logDebug and logError prefix each message with the peer's host
 * address and protocol name before passing it to the trace.
 */
package jalmera.io.netscan;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.HashMap;

public class NetScanHandler
{
	public NetScanHandler()
	{
	}
	
	/**
	 * By default the name is just the port number; for example, port 80 gives "80".
	 */
	protected String getProtocolName(int port)
	{
		return Integer.toString(port);
	}
	
	public void logDebug(NetScanTrace xTrace, InetSocketAddress socketAddr,  String format, Object...args)
	{
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append(socketAddr.getAddress().getHostAddress());
		sBuilder.append("(").append(getProtocolName(socketAddr.getPort())).append("): ");
		// The caller's format and args are applied together by the trace only after the prefix has
		// been added.
		sBuilder.append(format);
		xTrace.logDebug(sBuilder.toString(), args);
	}
	
	public void logError(NetScanTrace xTrace, InetSocketAddress socketAddr,  String format, Object...args)
	{
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append(socketAddr.getAddress().getHostAddress());
		sBuilder.append("(").append(getProtocolName(socketAddr.getPort())).append("): ");
		sBuilder.append(format);
		xTrace.logError(sBuilder.toString(), args);
	}
	
	/**
	 * Because this is a HashMap, lookups rely on the host ID's equals and hashCode.
	 */
	private HashMap<Object, NetScanServer> serverMap = new HashMap<Object, NetScanServer>();
	
	protected String getTaskName()				{throw new UnsupportedOperationException("Not implemented");}
	protected int[] getPortNumbers()			{throw new UnsupportedOperationException("Not implemented");}
	
	protected void prepareScan()				{}
	protected void terminateScan()				{}
	
	protected ByteBuffer getScanQuery()			{return null;}
	protected ByteBuffer getCheckQuery()		{return null;}
	protected NetScanServer readFindReply(NetScanTrace xTrace, ByteBuffer reqBuffer, InetSocketAddress socketAddr)
														{return null;}
	
	protected void getChatQueries(NetScanQueue xQueue, InetSocketAddress socketAddr)
														{}
	protected void readChatReply(NetScanTrace xTrace, ByteBuffer reqBuffer, InetSocketAddress socketAddress, NetScanServer server)
														{}
	
	protected void setHostName(NetScanServer server, String hostName)
														{server.hostName = hostName;}
	protected String getIDString(NetScanServer server)
														{return null;}
	
	/**
	 * A server whose host ID is already present replaces the earlier entry.
	 */
	public void putServer(NetScanServer server)		{serverMap.put(server.getHostID(), server);}
	public NetScanServer getServer(Object hostID)	{return serverMap.get(hostID);}
	/**
	 * Returns a snapshot array, whereas getServerCollection returns the live map view, which
	 * changes as servers are added.
	 */
	public NetScanServer[] getServers()				{Collection<NetScanServer>use = serverMap.values();return use.toArray(new NetScanServer[use.size()]);}
	public Collection<NetScanServer> getServerCollection() {return serverMap.values();}
}
