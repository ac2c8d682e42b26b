package stubs.dln;

import jalmera.io.dln.DLNCaptureMap;
import jalmera.io.dln.DLNUnitID;
import jalmera.io.dln.packets.DLNCaptureMapRspPacket;
import jalmera.io.dln.packets.DLNFeedScanRspPacket;
import jalmera.io.dln.packets.DLNPacket;
import jalmera.parsec.ParsecTools;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;

/**
 * Stand-in for a DLN feed device (a unit that captures laser streams and drains them to an IDN
 * server), which is outside the project. It answers on UDP 7272 from what it is given: a scan
 * request 0x10 with a scan reply 0x11 that echoes the request's sequence and gives its unit ID and
 * name, and a capture-map request 0x12 with a 0x13 that lists the given captures. It prints each
 * drain-route request 0x78 it receives, one line per route (START 0x81, STOP 0x82, ...); it streams
 * nothing.
 *
 * java stubs.dln.DLNFeedStandIn [-bind ADDRESS] [-unit UNITID] [-name NAME]
 *     [-capture ID:TYPE:NAME]...
 *
 * It binds to all local addresses unless -bind names one; TYPE is a service type name such as
 * lapro, DMX512 or audio.
 */
public class DLNFeedStandIn implements Runnable
{
	public static final int DLN_UDP_PORT = 7272;

	private DatagramSocket socket;
	private DLNUnitID unitID;
	private String name;
	private DLNCaptureMap captureMap;

	public DLNFeedStandIn(InetAddress bindAddr, DLNUnitID unitID, String name, DLNCaptureMap captureMap)
		throws IOException
	{
		this.unitID = unitID;
		this.name = name;
		this.captureMap = captureMap;
		socket = new DatagramSocket(new InetSocketAddress(bindAddr, DLN_UDP_PORT));
		new Thread(this, "DLN feed stand-in").start();
	}

	/**
	 * Called with each line that tells of a received drain route; prints it.
	 */
	protected void routeReceived(String line)
	{
		System.out.println(line);
	}

	private void printRoutes(ByteBuffer bb, SocketAddress sender)
	{
		int count = 1;
		// A single route comes without the 4-byte count block (size 4, count, 2 reserved bytes).
		if(bb.remaining() > 0 && bb.get(bb.position()) == 4)
		{
			bb.get();
			count = bb.get() & 0xFF;
			bb.getShort();
		}
		for(int i=0; i<count && bb.remaining() >= 28; i++)
		{
			int start = bb.position();
			int size = bb.get() & 0xFF;
			int cmd = bb.get() & 0xFF;
			String cmdName = cmd == 0x81 ? "START" : cmd == 0x82 ? "STOP" : cmd == 0x83 ? "VERIFY" : "cmd";
			routeReceived(String.format("drain route from %s: %s 0x%02X flags=0x%02X captureID=%d serviceID=%d bridgeType=0x%02X port=%d",
				sender, cmdName, cmd, bb.get() & 0xFF, bb.get() & 0xFF, bb.get() & 0xFF, bb.get() & 0xFF, bb.getShort() & 0xFFFF));
			bb.position(start + Math.max(size, 28));
		}
	}

	public void run()
	{
		byte[] data = new byte[1500];
		while(!socket.isClosed())
		{
			DatagramPacket packet = new DatagramPacket(data, data.length);
			try
			{
				socket.receive(packet);

				ByteBuffer received = ByteBuffer.wrap(data, 0, packet.getLength());
				DLNPacket request = new DLNPacket(0);
				request.readFrom(received);
				DLNPacket reply;
				if(request.getCommand() == 0x10)
				{
					DLNFeedScanRspPacket scanReply = new DLNFeedScanRspPacket();
					scanReply.setUnitID(unitID);
					scanReply.setHostName(name);
					reply = scanReply;
				}
				else if(request.getCommand() == 0x12)
				{
					DLNCaptureMapRspPacket mapReply = new DLNCaptureMapRspPacket();
					mapReply.setCaptureMap(captureMap);
					reply = mapReply;
				}
				else
				{
					if(request.getCommand() == 0x78)
					{
						printRoutes(received, packet.getSocketAddress());
					}
					continue;
				}
				ByteBuffer bb = reply.writeTo(ByteBuffer.allocate(1500), request.getSequence());
				socket.send(new DatagramPacket(bb.array(), bb.limit(), packet.getSocketAddress()));
			}
			catch(Exception e)
			{
				if(!socket.isClosed())
				{
					System.err.println("DLN feed stand-in: " + e);
				}
			}
		}
	}

	public void close()
	{
		socket.close();
	}

	public static void main(String[] args) throws IOException
	{
		InetAddress bindAddr = null;
		DLNUnitID unitID = DLNUnitID.parseString("0A-0011223344");
		String name = "Feed StandIn";
		DLNCaptureMap captureMap = new DLNCaptureMap();
		for(int i=0; i+1<args.length; i+=2)
		{
			String value = args[i + 1];
			if(args[i].equals("-bind"))
			{
				bindAddr = InetAddress.getByName(value);
			}
			else if(args[i].equals("-unit"))
			{
				unitID = DLNUnitID.parseString(value);
			}
			else if(args[i].equals("-name"))
			{
				name = value;
			}
			else if(args[i].equals("-capture"))
			{
				String[] parts = value.split(":", 3);
				DLNCaptureMap.CaptureEntry capture = new DLNCaptureMap.CaptureEntry(Integer.parseInt(parts[0]), parts[2]);
				capture.captureType = ParsecTools.getServiceTypeInt(parts[1]);
				captureMap.addCaptureEntry(capture);
			}
		}

		new DLNFeedStandIn(bindAddr, unitID, name, captureMap);
		System.out.println("DLN feed stand-in " + unitID + " (" + name + ") on UDP " + DLN_UDP_PORT);
	}
}
