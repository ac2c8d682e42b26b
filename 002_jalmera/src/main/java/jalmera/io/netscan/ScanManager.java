/*
 * Discovers UDP servers for a NetScanHandler by sending its scan query to each scan region (each
 * up, non-loopback interface by broadcast, or one given address), then following up each answering
 * socket address with a unicast check query and a server info (chat) exchange. runScan opens one
 * selector and datagram channels for checking, for each region and for each handler; setupRegions
 * must run before setupHandlers, which queues scan queries into the region queues and check
 * queries into checkInfo. One event loop sends one queued query per writable key and passes each
 * received datagram, by the channel's info type, to processFindReply or processChatReply, which
 * share replyMap, the per-address record of which server answered. Once select reports nothing
 * within REPLY_TIMEOUT_MS, server address lists are pruned, default addresses set and the
 * collected log returned in a NetScanResult.
 */
package jalmera.io.netscan;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Handler and region arrays are fixed by the constructor; runScan rebuilds the selector, channel
 * map, reply map and handler map on each call but writes into the one log writer the constructor
 * created.
 */
class ScanManager
{
	//
	// Scan target descriptor
	//
	private static class ScanRegion
	{
		/**
		 * A region is either an interface address (networkInterface and interfaceAddress set,
		 * scanned by broadcast) or a single inetAddress; setupRegions tests interfaceAddress first
		 * and rejects a region with neither.
		 */
		public NetworkInterface networkInterface;
		public InterfaceAddress interfaceAddress;
		public InetAddress inetAddress;
		
		public ScanRegion(NetworkInterface networkInterface, InterfaceAddress interfaceAddress) {
			this.networkInterface = networkInterface;
			this.interfaceAddress = interfaceAddress;
		}
		
		public ScanRegion(InetAddress inetAddress) {
			this.inetAddress = inetAddress;
		}
	}
	
	//
	// Task descriptor for job logging
	//
	static class Task
	{
		String taskName = null;
		StringWriter logStringWriter;
		PrintWriter logPrintWriter;
		
		/**
		 * Prefix for every log line; runScan also uses it for the no-broadcast-reply message.
		 */
		static final String INDENT = "  ";
		
		//
		// Task constructor
		//
		Task() {
			logStringWriter = new StringWriter();
			logPrintWriter = new PrintWriter(logStringWriter);
		}
		
		/**
		 * Flushes the PrintWriter first so text it still holds is included in the returned buffer.
		 */
		StringBuffer getLogBuffer()
		{
			logPrintWriter.flush();
			return logStringWriter.getBuffer();
		}
		
		//
		// Trace printout
		//
		void logDebug(String format, Object... args) {
			// Each entry is one line: indent, tag, then the String.format-style message with its
			// args.
			logPrintWriter.print(INDENT);
			logPrintWriter.print("[dbg] ");
			logPrintWriter.format(format, args);
			logPrintWriter.println();			
		}

		//
		// Error printout
		//
		void logError(String format, Object... args) {
			logPrintWriter.print(INDENT);
			logPrintWriter.print("[err] ");
			logPrintWriter.format(format, args);
			logPrintWriter.println();			
		}
	}
	
	//
	// Channel info item (common top class)
	//
	private static class ChannelInfo
	{
		SelectionKey selectionKey;
		/**
		 * Per-channel log; its buffer is copied into the scan log after the event loop.
		 */
		NetScanTrace trace = new NetScanTrace();
		
		/**
		 * Outgoing queries for this channel; a write event takes one query from it, OP_WRITE is
		 * cleared once it is empty and set again when new queries are added.
		 */
		NetScanQueue queue = new NetScanQueue();
	}
	
	//
	// Channel info item (unicast probe)
	//
	private static class ProbeInfo extends ChannelInfo 
	{
		/**
		 * Number of distinct reply socket addresses whose replyMap entry names this channel as
		 * probeInfo, counted after the event loop; not a count of datagrams.
		 */
		int replyCount;
	}
	
	//
	// Channel info item (region scan)
	//
	private static class RegionInfo extends ProbeInfo
	{
		ScanRegion scanRegion;
		InetAddress scanInetAddress;
		
		RegionInfo(ScanRegion scanRegion) {
			this.scanRegion = scanRegion;
		}
	}
	
	//
	// Channel info item (check probe for UDP handler)
	//
	private static class CheckInfo extends ProbeInfo
	{

	}
	
	//
	// Channel data item (common top class)
	//
	private static class ChannelData
	{
		SelectionKey selectionKey;
		Task task = new Task();
	}
	
	//
	// Channel info item (common class for UDP handler)
	//
	private static class HandlerInfo extends ChannelInfo
	{
		NetScanHandler handler;
		/**
		 * Check query from handler.getCheckQuery, sent unicast through checkInfo to addresses
		 * needing confirmation; when null, putCheckQuery queues nothing.
		 */
		ByteBuffer checkQuery;
		
		/**
		 * One entry per server seen in a find reply, remembering whether its info (chat) queries
		 * were already queued.
		 */
		HashMap<NetScanServer,ServerInfo> serverInfoMap =
			new HashMap<NetScanServer,ServerInfo>();
		
		HandlerInfo(NetScanHandler handler) {
			this.handler = handler;
		}
	}
	
	//
	// Channel data item (common base class with server counter)
	//
	private static class ScanData extends ChannelData
	{
		int serverCount;
	}

	//
	// Reply information class (client response at a certain socket address)
	//
	private static class ReplyInfo
	{
		private HandlerInfo handlerInfo;
		/**
		 * Server that owned this address before the scan, set only by setupHandlers; null for
		 * addresses first seen in a reply.
		 */
		private NetScanServer refServer;
		
		/**
		 * Server that answered from this address in this scan; entries created by setupHandlers
		 * start with null here until a reply arrives.
		 */
		public NetScanServer server;
		/**
		 * Channel the reply came through; a region channel replaces an earlier check channel, so
		 * the reply is credited to the broadcast region when there is one.
		 */
		public ProbeInfo probeInfo;		
		/**
		 * SCANNED marks a reply whose source differs from the scanned address (a broadcast
		 * answer); CHECKED marks one from the address queried directly, and takes precedence when
		 * both are set.
		 */
		public int statusFlags;
		
		public static final int STATUSFLAG_SCANNED = 0x0001;
		public static final int STATUSFLAG_CHECKED = 0x0002;
		
		public ReplyInfo(HandlerInfo handlerInfo, NetScanServer refServer) {
			this.handlerInfo = handlerInfo;
			this.refServer = refServer;
		}
		public HandlerInfo getHandlerInfo() {
			return handlerInfo;
		}
		public NetScanServer getRefServer() {
			return refServer;
		}
	}
	
	//
	// Channel data item (region scan)
	//
	private static class RegionData extends ScanData
	{
		ScanRegion scanRegion;
		InetAddress scanInetAddress;
		
		RegionData(ScanRegion scanRegion) {
			this.scanRegion = scanRegion;
		}
	}

	//
	// Channel data item (check probe)
	//
	private static class CheckData extends ScanData
	{
		
	}
	
	//
	// Scan helper class for tracking server info requests
	//
	private static class ServerInfo
	{
		/**
		 * Set once chat queries were requested for the server's clean first address; cleared when
		 * the first address is flagged, so a later clean first address triggers a new request.
		 */
		boolean infoRequested = false;
		public NetScanServer server;
		
		public ServerInfo(NetScanServer server) {
			this.server = server;
		}
	}
	
	/**
	 * Scan log handed back as NetScanResult.log; each task's trace is appended under its task
	 * name.
	 */
	private StringWriter logStringWriter;
	private PrintWriter logPrintWriter;
	
	/**
	 * Holds the single handler given to the constructor; setupHandlers and the result treat it as
	 * an array.
	 */
	private NetScanHandler scanHandlerArray[];
	
	/**
	 * Regions built by the constructor; setupRegions opens one channel for each.
	 */
	private ScanRegion scanRegionArray[];

	
	/**
	 * Relies on checkInfo being created by runScan before setupHandlers and processFindReply call
	 * it; it only queues, and the check channel's OP_WRITE is set at registration or by the read
	 * path in runScan.
	 */
	private void putCheckQuery(HandlerInfo handlerInfo, InetSocketAddress socketAddr)
	{
		if(handlerInfo.checkQuery != null) {
			checkInfo.queue.addQuery(
				handlerInfo.checkQuery, socketAddr);
		}
	}
	
	private int getAddressInfoIndex(NetScanServer server, InetSocketAddress socketAddr)
	{
		int addrCount = server.addresses.length;
		
		//
		// Find for already present address
		//
		int addrIdx;
		// Linear search by socket address; if none matches, the address is appended with the
		// scanned flag 0x0001, e.g. a list of 2 grows to 3 and index 2 is returned. The array is
		// replaced, so callers must read server.addresses afresh.
		for(addrIdx = 0; addrIdx < addrCount; addrIdx++) {
			if(server.addresses[addrIdx].inetSocketAddress.equals(socketAddr)) break;
		}
		
		//
		// Attach new address as scanned info
		//
		if(addrIdx == addrCount) {
			NetScanAddress newAddrInfo = new NetScanAddress(socketAddr);
			newAddrInfo.errorFlags |= 0x0001; // scanned flag
			server.addresses = Arrays.copyOf(server.addresses, addrCount + 1);
			server.addresses[addrIdx] = newAddrInfo;
		}
		
		return addrIdx;
	}
		
	private NetScanAddress putScannedAddress(NetScanServer server, InetSocketAddress socketAddr)
	{
		// Only ensures the address is listed; flags of an existing entry stay as they are.
		int addrIdx = getAddressInfoIndex(server, socketAddr);
		NetScanAddress addrInfo = server.addresses[addrIdx];
		return addrInfo;
	}
	
	private NetScanAddress putCheckedAddress(NetScanServer server, InetSocketAddress socketAddr)
	{
		//
		// Find for already present address
		//
		int addrIdx = getAddressInfoIndex(server, socketAddr);

		// A checked address loses the scanned flag; if other flags such as ambiguous 0x0010
		// remain, it stays where it is.
		NetScanAddress addrInfo = server.addresses[addrIdx];
		
		//
		// Update checked address (clear scanned flag)
		//
		addrInfo.errorFlags &= ~0x0001;
		if(addrInfo.errorFlags != 0) return addrInfo;
			
		//
		// Move updated address in front of non-checked addresses
		// NB: first address candidate for server info request
		//
		int tmpIdx;
		// Bubbles the entry toward the front past flagged entries and stops at the first clean
		// one, e.g. flags [0, 0x1, 0x10, new] become [0, new, 0x1, 0x10], so clean entries move
		// toward index 0, the address processFindReply uses for the info request.
		for(tmpIdx = addrIdx-1; tmpIdx >= 0; tmpIdx--) {
			NetScanAddress tmpInfo = server.addresses[tmpIdx];
			if(tmpInfo.errorFlags == 0) {
				break;
			} else {
				server.addresses[tmpIdx + 1] = tmpInfo;
				server.addresses[tmpIdx] = addrInfo;
			}
		}
		
		return addrInfo;
	}
	
	private NetScanAddress putAmbiguousAddress(NetScanServer server, InetSocketAddress socketAddr)
	{		
		//
		// Find for already present address
		//
		int addrIdx = getAddressInfoIndex(server, socketAddr);

		// Marks the address ambiguous (0x0010), even when it was just appended with the scanned
		// flag.
		NetScanAddress addrInfo = server.addresses[addrIdx];
		
		//
		// Update (set ambiguous reply flag)
		//
		addrInfo.errorFlags |= 0x0010;
		
		//
		// Move updated address behind all non-ambiguous addresses
		//
		int addrCount = server.addresses.length;
		int tmpIdx;
		// Bubbles the entry backward past clean entries until the next flagged one, e.g. [A, B,
		// C(0x1)] with A made ambiguous becomes [B, A, C].
		for(tmpIdx = addrIdx + 1; tmpIdx < addrCount; tmpIdx++) {
			NetScanAddress tmpInfo = server.addresses[tmpIdx];
			if(tmpInfo.errorFlags == 0) {
				server.addresses[tmpIdx - 1] = tmpInfo;
				server.addresses[tmpIdx] = addrInfo;
			} else {
				break;
			}
		}
		
		return addrInfo;
	}
	
	/**
	 * Reports a mismatch only when the reply map already names a server for this address and the
	 * newly parsed one is not equal to it; equal but distinct objects throw an Error, since the
	 * address update after the scan compares servers by identity.
	 */
	private boolean serverMismatch(NetScanServer server, ReplyInfo replyInfo)
	{
		//
		// Mismatch if hosts are present and not equal
		//
		if(server == null || replyInfo == null || replyInfo.server == null) return false;
		if(!server.equals(replyInfo.server)) return true;
		
		//
		// Check duplicate host objects
		//
		if(server != replyInfo.server) {
			throw new Error("Duplicate host objects with same UnitID");
		}
		
		return false;
	}
	
	private void processChatReply(HandlerInfo handlerInfo, ByteBuffer inBuffer, InetSocketAddress socketAddr)
	{
		NetScanHandler handler = handlerInfo.handler;
		// Chat replies are accepted only from addresses a find reply has already tied to a server;
		// anything else is logged to the handler trace and dropped.
		ReplyInfo replyInfo = replyMap.get(socketAddr);
		if(replyInfo == null || replyInfo.server == null) {
			handler.logError(handlerInfo.trace, 
				socketAddr, "Info response from unknown server");
			return;
		}
		handler.readChatReply(handlerInfo.trace, inBuffer, socketAddr, replyInfo.server);
	}
	
	private void processFindReply(ProbeInfo probeInfo, ByteBuffer inBuffer, InetSocketAddress socketAddr)
	{
		HandlerInfo handlerInfo = null;
		ReplyInfo replyInfo = null;
		NetScanServer logServer = null;
		NetScanAddress logAddrInfo = null;
		
		// The handler is the one recorded for the source address, otherwise the one registered for
		// the source port; a reply matching neither is ignored.
		replyInfo = replyMap.get(socketAddr);
		if(replyInfo != null) {
			handlerInfo = replyInfo.getHandlerInfo();
		} else {
			handlerInfo = handlerMap.get(socketAddr.getPort());
		}
		if(handlerInfo == null) return;
		
		//
		// Read findreply frame
		//
		NetScanHandler handler = handlerInfo.handler;
		// Parsed with the probe channel's trace, so parse messages appear under the region or
		// check task; a null result skips all bookkeeping below.
		NetScanServer server = handler.readFindReply(
			probeInfo.trace, inBuffer, socketAddr);
		if(server != null) {
			logServer = server;
			// A different server answering from an address already tied to another server makes
			// the address ambiguous in both servers' lists.
			if(serverMismatch(server, replyInfo)) {
				//
				// Update mismatch flags
				//
				logAddrInfo = putAmbiguousAddress(server, socketAddr);
				putAmbiguousAddress(replyInfo.server, socketAddr);
			} else {
				//
				// Check unicast reply from broadcast source
				//
				boolean unicastFromBroadcast = false;
				if(probeInfo instanceof RegionInfo) {
					RegionInfo regionInfo = (RegionInfo)probeInfo;
					InetAddress scanInetAddress = regionInfo.scanInetAddress;
					InetAddress replyInetAddress = socketAddr.getAddress(); 
					unicastFromBroadcast = !replyInetAddress.equals(scanInetAddress); 
				}
				
				// A first reply from this address creates its entry, and a broadcast answer also
				// queues a check query so the address is confirmed by unicast; addresses preloaded
				// by setupHandlers already had their check queued and only get their server filled
				// in.
				if(replyInfo == null) {
					//
					// Initialize reply info
					//
					replyInfo = new ReplyInfo(handlerInfo, null);
					replyInfo.server = server;
					replyMap.put(socketAddr, replyInfo);
					
					if(unicastFromBroadcast) {
						//
						// Schedule found server for a check by probing the check query
						//
						putCheckQuery(handlerInfo, socketAddr);
					}
				} else if(replyInfo.server == null) {
					//
					// Update server reference
					//
					replyInfo.server = server;
				}
				//
				// Update replyinfo
				//
				if(replyInfo.probeInfo == null || probeInfo instanceof RegionInfo) {
					
					//
					// Update probe info for unicast diagnosis
					//
					replyInfo.probeInfo = probeInfo;
				}
				// Flags accumulate; once CHECKED is set, later broadcast answers still take the
				// checked path below.
				if(unicastFromBroadcast) {
					//
					// Update scanned address info
					//
					replyInfo.statusFlags |= ReplyInfo.STATUSFLAG_SCANNED;
				} else {
					//
					// Update checked address info
					//
					replyInfo.statusFlags |= ReplyInfo.STATUSFLAG_CHECKED;
				}
				// Checked addresses are cleaned and moved forward; scanned-only ones are just
				// ensured to be listed with their scanned flag.
				if((replyInfo.statusFlags & ReplyInfo.STATUSFLAG_CHECKED) != 0) {
					//
					// Update address info: checked
					//
					logAddrInfo = putCheckedAddress(server, socketAddr);
				} else if((replyInfo.statusFlags & ReplyInfo.STATUSFLAG_SCANNED) != 0) {
					//
					// Update address info: scanned
					//
					logAddrInfo = putScannedAddress(server, socketAddr);
				} else {
					throw new Error("Invalid reply info status " + replyInfo.statusFlags);
				}
			}
		}
		
		//
		// Handle server info request
		//
		if(logServer != null) {
			// Both errors guard the rule that every path above that sets logServer also records
			// its address.
			if(logAddrInfo == null) {
				throw new Error("Server object but no address object");
			}
			if(logServer.addresses.length == 0) {
				throw new Error("Empty server address list");
			}
			
			//
			// Obtain server info helper object and request server info
			//
			ServerInfo serverInfo = handlerInfo.serverInfoMap.get(logServer);
			if(serverInfo == null) {
				serverInfo = new ServerInfo(logServer);
				handlerInfo.serverInfoMap.put(logServer, serverInfo);
			}
			// Info queries go only to the server's first address and only while that entry has no
			// flags (checked and not ambiguous); if the handler queues any, write interest on its
			// channel is enabled. infoRequested is set even when nothing was queued.
			if(logServer.addresses[0].errorFlags == 0) {
				if(!serverInfo.infoRequested) {
					InetSocketAddress logSocketAddr = logServer.addresses[0].getInetSocketAddress();
					handler.getChatQueries(handlerInfo.queue, logSocketAddr);
					if(handlerInfo.queue.hasQueries()) {
						int ops = handlerInfo.selectionKey.interestOps();
						handlerInfo.selectionKey.interestOps(ops | SelectionKey.OP_WRITE);
					}
					serverInfo.infoRequested = true;
				}
			} else {
				serverInfo.infoRequested = false;
			}
		}
	}
	
	private RegionInfo[] regionInfoArray;
	/**
	 * Maps every opened channel to its info object; the event loop dispatches by it and the
	 * finally block of runScan closes every channel in it.
	 */
	private HashMap<DatagramChannel,ChannelInfo> channelMap;
	private CheckInfo checkInfo;
	private Selector selector = null;

	//
	// General reply map for single responses and
	// ambiguousness check for broadcast responses  
	//
	private HashMap<InetSocketAddress,ReplyInfo> replyMap;
	
	//
	// Handler map for query management
	//
	private HashMap<Integer,HandlerInfo> handlerMap;
	
	
	/**
	 * The event loop ends when select finds no ready channel within this many milliseconds, so the
	 * scan lasts until replies and sends have paused for 400 ms.
	 */
	private static final int REPLY_TIMEOUT_MS = 400;

	/**
	 * Requires regionInfoArray and checkInfo, so runScan calls it after setupRegions.
	 */
	private void setupHandlers() throws IOException
	{
		replyMap = new HashMap<InetSocketAddress,ReplyInfo>();
		handlerMap = new HashMap<Integer,HandlerInfo>();
		
		NetScanTrace trace = new NetScanTrace();
		trace.taskName = "Scan handler setup";

		//
		// Setup controller and target objects
		//
		int handlerCount = scanHandlerArray.length;
		HandlerInfo[] handlerInfoArray = new HandlerInfo[handlerCount];
		
		for(int handlerNum = 0; handlerNum < handlerCount; handlerNum++) {

			NetScanHandler handler = scanHandlerArray[handlerNum];
			HandlerInfo handlerInfo = handlerInfoArray[handlerNum] = 
				new HandlerInfo(handler);

			handlerInfo.trace.taskName = handler.getTaskName();
			
			//
			// Open datagram channel and register selector
			//
			DatagramChannel channel = DatagramChannel.open();
			channel.configureBlocking(false);
			// The map entry is made before registration so runScan closes the channel even if a
			// later step throws; OP_WRITE is set from the start and cleared on the first write
			// event that finds the queue empty.
			channelMap.put(channel, handlerInfo);
			handlerInfo.selectionKey = channel.register(selector, SelectionKey.OP_READ | SelectionKey.OP_WRITE);
			
			//
			// Prepare scan
			//
			handler.prepareScan();
			// Prepared once and shared by every region and port; the write path rewinds it before
			// each send.
			ByteBuffer outScanQuery = handler.getScanQuery();
			
			//
			// Register query for each port number
			//
			int[] portNumArray = handler.getPortNumbers();
			for(int portNumIdx = 0; portNumIdx < portNumArray.length; portNumIdx++) {
				int portNum = portNumArray[portNumIdx];
				Integer key = portNum;
				// Each port belongs to exactly one handler, since processFindReply picks the
				// handler by source port; a repeated port aborts the setup.
				if(handlerMap.containsKey(key)) {
					throw new IOException("Duplicate port number in scan handler set: " + portNum);
				}
				handlerMap.put(key, handlerInfo);
				
				//
				// Put scan query to each region
				//
				if(outScanQuery != null) {
					// One scan query is queued per region per port, e.g. 2 interfaces and 2 ports
					// give 4 queued queries.
					int regionCount = regionInfoArray.length;
					for(int regionIdx = 0; regionIdx < regionCount; regionIdx++) {
						RegionInfo regionInfo = regionInfoArray[regionIdx];
						InetAddress inetAddr = regionInfo.scanInetAddress;					
						InetSocketAddress socketAddr = new InetSocketAddress(inetAddr, portNum);
						regionInfo.queue.addQuery(outScanQuery, socketAddr);
					}
				}
			}
			
			//
			// Get check query to be used for server validation
			//
			handlerInfo.checkQuery = handler.getCheckQuery();
			
			//
			// Convert current server addresses to already-scanned addresses
			//
			for(NetScanServer server : handler.getServerCollection()) {
				// First pass: every preloaded address starts with cleared flags and is recorded in
				// replyMap with its owning server as refServer; an address already recorded, by
				// this or another server, is flagged 0x0010 in both lists.
				for(int addrIdx = 0; addrIdx < server.addresses.length; addrIdx++) {
					NetScanAddress addrInfo = server.addresses[addrIdx];
					addrInfo.errorFlags = 0;
					InetSocketAddress key = addrInfo.inetSocketAddress;
					if(replyMap.containsKey(key)) {
						//
						// Ignore ambiguous addresses
						//
						addrInfo.errorFlags |= 0x0010;

						trace.logInfo("%s", handler.getIDString(server) + " ignore " + addrInfo.toString());
						
						//
						// Also look for current reference to the same address
						//
						ReplyInfo replyInfo = replyMap.get(key);
						NetScanServer refServer = replyInfo.getRefServer();
						int refAddrCount = refServer.addresses.length;
						for(int refAddrIdx = 0; refAddrIdx < refAddrCount; refAddrIdx++) {
							NetScanAddress refAddrInfo = refServer.addresses[refAddrIdx];
							if(refAddrInfo.inetSocketAddress.equals(key) &&
								(refAddrInfo.errorFlags & 0x0010) == 0) {
								
								refAddrInfo.errorFlags |= 0x0010;
								
								trace.logInfo("%s", handler.getIDString(refServer) + " ignore " + refAddrInfo.toString());
							}

						}
					} else {
						// The server field stays null until a reply arrives, so serverMismatch
						// treats the first reply as a match and processFindReply fills it in.
						ReplyInfo replyInfo = new ReplyInfo(handlerInfo, server);
						replyMap.put(key, replyInfo);
					}
				}
			}
		}
		
		// Second pass, after all handlers' addresses are known: clean addresses get a check query,
		// ambiguous ones are dropped from replyMap and their flags cleared, and each address ends
		// with only the scanned flag 0x0001, so it counts as checked only after a direct reply in
		// this scan.
		for(int handlerNum = 0; handlerNum < handlerCount; handlerNum++) {
			NetScanHandler handler = scanHandlerArray[handlerNum];
			HandlerInfo handlerInfo = handlerInfoArray[handlerNum];
			
			// defaultAddress is cleared so runScan sets it again only from a checked first
			// address.
			for(NetScanServer server : handler.getServerCollection()) {
				//
				// Force server address reordering
				//
				server.defaultAddress = null;
				
				//
				// Initialize already-scanned addresses to be
				// neglected by the scan process
				//
				for(int addrIdx = 0; addrIdx < server.addresses.length; addrIdx++) {
					NetScanAddress addrInfo = server.addresses[addrIdx];
					if(addrInfo.errorFlags == 0) {
						//
						// Schedule check request
						//
						putCheckQuery(handlerInfo, addrInfo.inetSocketAddress);							
					} else {
						//
						// Remove (ambiguous) address from reply map
						//
						replyMap.remove(addrInfo.inetSocketAddress);
						addrInfo.errorFlags = 0;
					}

					//
					// Put as pre-scanned
					//
					addrInfo.errorFlags |= 0x0001;
				}
			}
		}
			
		// The setup trace is added to the scan log only when it holds messages.
		StringBuffer logBuffer = trace.getLogBuffer();
		if(logBuffer.length() != 0) {
			logPrintWriter.println(trace.taskName);
			logPrintWriter.append(logBuffer);
		}
	}
	
	/**
	 * Opens one broadcast-enabled, non-blocking channel per scan region and sets the region's scan
	 * address; regionInfoArray keeps the order of scanRegionArray.
	 */
	private void setupRegions() throws IOException
	{
		ArrayList<RegionInfo> regionInfoList = new ArrayList<RegionInfo>(); 
		
		int regionCount = scanRegionArray.length;
		for(int regionNum = 0; regionNum < regionCount; regionNum++) {
			ScanRegion region = scanRegionArray[regionNum];
			DatagramChannel channel = DatagramChannel.open();
			
			RegionInfo regionInfo = new RegionInfo(region);
			// Registered in channelMap straight after opening so runScan closes the channel even
			// if binding or a later step fails.
			channelMap.put(channel, regionInfo);
			regionInfoList.add(regionInfo);
		
			//
			// Set broadcast ability
			//
			channel.socket().setBroadcast(true);
			
			//
			// Set up non-blocking mode
			//

			channel.configureBlocking(false);
			
			//
			// Register datagram channel with poller object
			//
			regionInfo.selectionKey = channel.register(selector, SelectionKey.OP_READ | SelectionKey.OP_WRITE);
	
			//
			// Derive scan address from the given region descriptor
			// (interface regions also bind the channel to the interface address)
			//
			InetAddress logAddr = null;
			InetSocketAddress bindAddr = null;
			// Binding to the interface address on an ephemeral port (0) makes broadcasts leave
			// through that interface and replies arrive on this channel.
			if(region.interfaceAddress != null) {
				NetworkInterface netInterface = region.networkInterface;
				InterfaceAddress ifAddr = region.interfaceAddress;
				regionInfo.trace.taskName = "Scan(interface, " + netInterface.getName() + "): " + ifAddr;
				logAddr = ifAddr.getAddress();
				bindAddr = new InetSocketAddress(logAddr, 0);
				channel.bind(bindAddr);
				regionInfo.scanInetAddress = InetAddress.getByAddress(new byte[] { -1, -1, -1, -1 } );
			} else if(region.inetAddress != null) {
				// A single-address region leaves the channel unbound; DatagramChannel binds it to
				// an ephemeral port on the first send.
				regionInfo.trace.taskName = "Scan(address): " + region.inetAddress;
				bindAddr = new InetSocketAddress(0);
				logAddr = bindAddr.getAddress();
				regionInfo.scanInetAddress = region.inetAddress;
			} else {
				throw new RuntimeException("Invalid region parameter");
			}
		}
		
		//
		// Create region array from list
		//
		regionInfoArray = regionInfoList.toArray(new RegionInfo[regionInfoList.size()]); 
	}
	
	/**
	 * A null region object means all interfaces, a String is resolved as one target host (an
	 * unknown name throws UnknownHostException, an IOException), and any other type is rejected;
	 * no channels are opened here.
	 */
	public ScanManager(NetScanHandler scanHandler, Object scanRegionObj) throws IOException
	{
		//
		// Store scan handler reference
		//
		this.scanHandlerArray = new NetScanHandler[] { scanHandler };

		//
		// Initialize scan error reporting
		//
		logStringWriter = new StringWriter();
		logPrintWriter = new PrintWriter(logStringWriter);
		
		//
		// Initialize region list
		//
		if(scanRegionObj == null) {
			logPrintWriter.println("===== Interface scan =====");
			//
			// Generate scan region array
			//
			ArrayList<ScanRegion> scanRegionArrayList = new ArrayList<ScanRegion>();
			Enumeration<NetworkInterface> netInterfaceEnumeration = NetworkInterface.getNetworkInterfaces();
			while (netInterfaceEnumeration.hasMoreElements()) {
				NetworkInterface netInterface = netInterfaceEnumeration.nextElement();
				//
				// Skip loopback and non-active interfaces
				//
				if(netInterface == null) continue;
				// Loopback and down interfaces never become regions.
				if(netInterface.isLoopback()) continue;
				if(!netInterface.isUp()) continue;
				//
				// Obtain all interface addresses
				//
				List<InterfaceAddress> interfaceAddressList = netInterface.getInterfaceAddresses();
				Iterator<InterfaceAddress> iterator = interfaceAddressList.iterator();
				while(iterator.hasNext()) {
					InterfaceAddress interfaceAdddress = iterator.next();
					// Entries without an address or broadcast address are skipped;
					// InterfaceAddress.getBroadcast returns null for IPv6, so only IPv4 addresses
					// become regions.
					if(interfaceAdddress == null) continue;
					//
					// Neglect interfaces with empty address info
					// 
					if(interfaceAdddress.getAddress() == null || interfaceAdddress.getBroadcast() == null) continue;
					//
					// Attach interface to network list
					//
					scanRegionArrayList.add(new ScanRegion(netInterface, interfaceAdddress));
				}
			}
			//
			// Convert region list to array object
			//
			scanRegionArray = scanRegionArrayList.toArray(new ScanRegion[scanRegionArrayList.size()]);
		} else {
			if(!(scanRegionObj instanceof String)) {
				throw new IllegalArgumentException("Invalid region parameter");
			}
			logPrintWriter.println("===== Single address scan =====");
			// getByName accepts a host name or a literal address.
			InetAddress inetAddr = InetAddress.getByName((String)scanRegionObj);
			ScanRegion scanRegion = new ScanRegion(inetAddr);
			scanRegionArray = new ScanRegion[] { scanRegion };
		}
    }
	
	//
	// Run the scan query
	//
	public NetScanResult runScan() throws IOException
	{
		// Start time for the elapsed-time line that ends the log.
		long timestamp = System.currentTimeMillis();
		
		// Counts every datagram received on region channels, including ones later ignored.
		int broadcastReplies = 0;
		
		// Large enough for any UDP payload and reused for every receive.
		ByteBuffer inBuffer = ByteBuffer.allocate(64*1024);

		//
		// Construct channel map
		//
		channelMap = new HashMap<DatagramChannel,ChannelInfo>();
		
		//
		// Allocate the selector and enter event loop
		//
		try {			
			// Order matters: checkInfo must exist before setupHandlers queues check queries, and
			// the regions before setupHandlers adds scan queries to them.
			selector = Selector.open();
			
			//
			// Open unicast channel
			//
			DatagramChannel checkChannel = DatagramChannel.open();
			checkInfo = new CheckInfo();
			checkInfo.trace.taskName = "Check(unicast)";
			channelMap.put(checkChannel, checkInfo);
			checkChannel.configureBlocking(false);
			checkInfo.selectionKey = checkChannel.register(selector, SelectionKey.OP_READ | SelectionKey.OP_WRITE);

			//
			// Open broadcast channels for each region
			//
			setupRegions();
			
			//
			// Prepare handler objects
			//
			setupHandlers();
			
			//
			// Enter event loop
			//
			while(selector.select(REPLY_TIMEOUT_MS) > 0) {
				Set<SelectionKey> selectionKeySet = selector.selectedKeys();
				Iterator<SelectionKey> iterator = selectionKeySet.iterator();
		
				//
				// Handle new selection keys
				//
				while (iterator.hasNext()) {
				
					SelectionKey selectionKey = iterator.next();
					// Each handled key is removed from the selected set so it is reported again
					// only when select finds it ready anew.
					iterator.remove();
		
					SelectableChannel selectableChannel = selectionKey.channel();
					
					// A key that is both writable and readable is only written this round; it
					// stays readable and is selected again on the next select call.
					if(selectionKey.isWritable()) {
						//
						// Send oriented event
						//
						ChannelInfo channelInfo = channelMap.get((DatagramChannel)selectableChannel);
						if(channelInfo == null) {
							throw new IOException("Select returned invalid channel");
						}
						NetScanQueue queue = channelInfo.queue;
						// One datagram per write event; the buffer is rewound because the same
						// query buffer is sent to several addresses.
						NetScanQueue.Query query = queue.getNextQuery();
						if(query != null) {
							query.reqBuffer.rewind();
							int transferred = ((DatagramChannel)selectableChannel).send(
								query.reqBuffer, query.socketAddress);
							// A non-blocking send returns 0 when the datagram does not fit the
							// socket send buffer, and that aborts the whole scan.
							if(transferred <= 0) {
								//
								// Abort scan in case of failed transfer
								//
								throw new IOException("Insufficient send buffer");
							}
						}
						// Write interest is dropped once the queue is empty, otherwise select
						// would keep returning at once and the timeout would never end the loop.
						if(query == null || !queue.hasQueries()) {
							//
							// Turn off OP_WRITE event flag
							//
							int ops = selectionKey.interestOps();
							ops &= ~SelectionKey.OP_WRITE;
							selectionKey.interestOps(ops);
						}
						
					} else if(selectionKey.isReadable()) {
						//
						// Read oriented event
						//
						ChannelInfo channelInfo = channelMap.get((DatagramChannel)selectableChannel);
						if(channelInfo == null) {
							throw new IOException("Select returned invalid channel");
						}
						
						// clear and flip frame exactly the received datagram for the reader.
						inBuffer.clear();
						InetSocketAddress socketAddr = (InetSocketAddress)((DatagramChannel)selectableChannel).receive(inBuffer);
						inBuffer.flip();
						
						// Region and check channels carry find replies; the per-handler channels
						// carry chat replies.
						if(channelInfo instanceof ProbeInfo) {
							//	
							// Process find reply
							//
							ProbeInfo probeInfo = (ProbeInfo)channelInfo;
							if(channelInfo instanceof RegionInfo) {
								broadcastReplies++;
							}
							processFindReply(probeInfo, inBuffer, socketAddr);
							
							// processFindReply may have queued check queries, so write interest on
							// the check channel is restored.
							if(checkInfo.queue.hasQueries()) {
								//
								// Turn on OP_WRITE event flag
								//
								int ops = checkInfo.selectionKey.interestOps();
								ops |= SelectionKey.OP_WRITE;
								checkInfo.selectionKey.interestOps(ops);
							}
							
						} else if(channelInfo instanceof HandlerInfo) {
							//	
							// Process chat reply
							//
							HandlerInfo handlerInfo = (HandlerInfo)channelInfo;
							processChatReply(handlerInfo, inBuffer, socketAddr);
							// readChatReply may have added follow-up queries, which need write
							// interest on this channel again.
							if(channelInfo.queue.hasQueries()) {
								//
								// Turn on OP_WRITE event flag
								//
								int ops = channelInfo.selectionKey.interestOps();
								ops |= SelectionKey.OP_WRITE;
								channelInfo.selectionKey.interestOps(ops);
							}
							
						} else {
							throw new IOException("Inconsistent channel data map");
						}
						
					} else {
						throw new IOException("Invalid channel / selection key");
					}

				} // while iterator.hasNext()

			} // while selector.select > 0

		} finally {
			//
			// Destroy selector and all channels
			//
			if(selector != null && selector.isOpen()) {
				// Closing the selector cancels the keys but leaves channels open, so each channel
				// is closed separately; close failures are only printed so the remaining channels
				// still close.
				try {
					selector.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			selector = null;
			for(DatagramChannel channel : channelMap.keySet()) {
				if(channel != null && channel.isOpen()) {
					try {
						channel.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			channelMap.clear();
			channelMap = null;						
		}
		
		//
		// Process reply map (match reply info entries against servers)
		//
		for(Iterator<Map.Entry<InetSocketAddress, ReplyInfo>> iterator = replyMap.entrySet().iterator(); iterator.hasNext(); ) {
			// Each address with both a probe channel and a server credits one reply to that
			// channel and logs the server ID with its address under that channel's task.
			Map.Entry<InetSocketAddress, ReplyInfo> entry = iterator.next();
			InetSocketAddress socketAddr = entry.getKey();
			ReplyInfo replyInfo = entry.getValue();
			ProbeInfo probeInfo = replyInfo.probeInfo;
			NetScanServer server = replyInfo.server;
			
			//
			// Generate trace log
			//
			if(probeInfo == null || server == null) continue;
			String idString = replyInfo.handlerInfo.handler.getIDString(replyInfo.server);
			StringBuilder builder;
			builder = new StringBuilder();
			if(idString != null) builder.append(idString).append(" at "); 
			builder.append(socketAddr.toString());
			probeInfo.trace.logInfo("%s", builder.toString());

			//
			// Update reply counters
			//
			replyInfo.probeInfo.replyCount++;			
		}
		
		// Each region's trace is always added to the log; a region with no credited replies gets a
		// no-reply line first.
		for(int regionNum = 0; regionNum < regionInfoArray.length; regionNum++) {
			RegionInfo regionInfo = regionInfoArray[regionNum];
			if(regionInfo.replyCount == 0) {
				PrintWriter traceWriter = regionInfo.trace.logPrintWriter;
				traceWriter.print(Task.INDENT);
				traceWriter.println("[msg] No broadcast replies");
			}
			logPrintWriter.println(regionInfo.trace.taskName);
			logPrintWriter.append(regionInfo.trace.getLogBuffer());
		}
		
		StringBuffer logBuffer;
		
		//
		// Show unicast check results
		//
		logBuffer = checkInfo.trace.getLogBuffer();
		if(logBuffer.length() != 0) {
			logPrintWriter.println(checkInfo.trace.taskName);
			logPrintWriter.append(logBuffer);
		}
		
		//
		// Show server info results
		//
		Set<HandlerInfo> handlerInfoSet = new LinkedHashSet<HandlerInfo>(handlerMap.values());
		// handlerMap lists a handler once per port, so the set removes repeats before logging,
		// address update and termination.
		for(HandlerInfo handlerInfo : handlerInfoSet) {
			logBuffer = handlerInfo.trace.getLogBuffer();
			if(logBuffer.length() != 0) {
				logPrintWriter.println(handlerInfo.trace.taskName);
				logPrintWriter.append(logBuffer);
			}
		}
		
		//
		// Update default address and restore address lists
		//
		NetScanTrace trace = new NetScanTrace();
		trace.taskName = "Server address update";
		//
		// Walk all handlers and servers for address resorting
		//
		for(HandlerInfo handlerInfo : handlerInfoSet) {
			NetScanHandler handler = handlerInfo.handler;
			for(NetScanServer server : handler.getServerCollection()) {
				// A server keeps a default address only when its first entry has no flags, i.e. it
				// was confirmed directly in this scan and is not ambiguous; only then is the rest
				// of its list pruned.
				if(server.addresses.length > 0 && server.addresses[0].errorFlags == 0) {
					//
					// Update default address
					//
					server.defaultAddress = server.addresses[0].inetSocketAddress;
					//
					// Neglect ambiguous addresses
					//
					NetScanAddress[] addresses = server.addresses;
					// Later entries are dropped unless replyMap ties them to this same server
					// object, e.g. [A, B, C] with B unanswered becomes [A, C] and the index steps
					// back so C is examined at index 1.
					for(int addrIdx = 1; addrIdx < addresses.length; addrIdx++) {
						NetScanAddress addrInfo = addresses[addrIdx];
						ReplyInfo replyInfo = replyMap.get(addrInfo.inetSocketAddress);
						if(replyInfo == null || replyInfo.server != server) {
							trace.logInfo("%s", handler.getIDString(server) + " removed " + addrInfo);
							int nentries = addresses.length - 1;
							NetScanAddress[] newAddrInfoArray = new NetScanAddress[nentries];
							System.arraycopy(addresses, 0, newAddrInfoArray, 0, addrIdx);
							if(addrIdx < nentries) {
								System.arraycopy(addresses, addrIdx+1, newAddrInfoArray, addrIdx, nentries - addrIdx);
							}
							server.addresses = newAddrInfoArray;
							addresses = newAddrInfoArray;
							//
							// Re-examine the entry moved into this slot
							//
							addrIdx--;
						}
					}
					
				} else {
					server.defaultAddress = null;
					trace.logInfo("%s", handler.getIDString(server) + " has no default address");
				}
			}
		}
		logBuffer = trace.getLogBuffer();
		if(logBuffer.length() != 0) {
			logPrintWriter.println(trace.taskName);
			logPrintWriter.append(logBuffer);
		}
		
		
		//
		// Generate scan result
		//
		NetScanResult result = new NetScanResult(scanHandlerArray);
		
		//
		// Terminate scanning
		//
		for(HandlerInfo handlerInfo : handlerInfoSet) {
			handlerInfo.handler.terminateScan();
		}
		
		result.broadcastReplyCount = broadcastReplies;
		
		long time = System.currentTimeMillis() - timestamp;
		// Elapsed time as seconds with milliseconds, e.g. 1234 ms prints as 1.234s.
		logPrintWriter.printf("Time: %d.%03ds", time/1000, time%1000);
		logPrintWriter.flush();
		result.log = logStringWriter.toString();
		return result;
	}

} // class ScanManager
