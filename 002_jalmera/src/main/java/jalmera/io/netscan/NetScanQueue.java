/*
 * Collects outgoing requests, each pairing a request buffer with its destination address, so they
 * can be sent later.
 */
package jalmera.io.netscan;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class NetScanQueue
{
	static class Query
	{
		InetSocketAddress socketAddress;
		ByteBuffer reqBuffer;
		
		Query(ByteBuffer reqBuffer, InetSocketAddress socketAddress)
		{
			this.reqBuffer = reqBuffer;
			this.socketAddress = socketAddress;
		}
	}
	
	ArrayList<Query> queryList = new ArrayList<Query>();
	
	NetScanQueue()
	{
	}
	
	boolean hasQueries()		{return queryList.size() != 0;}
	
	int getQueryCount()			{return queryList.size();}
	
	/**
	 * Takes from the end of the list, so queries come out in reverse order of addition, and it
	 * returns null when the queue is empty.
	 */
	Query getNextQuery()		{final int cnt = queryList.size();return (cnt > 0) ? queryList.remove(cnt - 1) : null;}
	
	public void addQuery(ByteBuffer reqBuffer, InetSocketAddress socketAddress)
	{
		// An incomplete pair is dropped without notice instead of being queued.
		if (reqBuffer == null || socketAddress == null)
			return;
		
		queryList.add(new Query(reqBuffer, socketAddress));
	}
}
