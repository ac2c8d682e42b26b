package stubs.idn;

import jalmera.io.idn.IDNHelloConstants;
import jalmera.io.idn.IDNServiceMap;
import jalmera.io.idn.IDNUnitID;
import jalmera.io.idn.packets.IDNPacket;
import jalmera.io.idn.packets.IDNScanRspPacket;
import jalmera.io.idn.packets.IDNServiceMapRspPacket;
import jalmera.parsec.ParsecTools;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

import stubs.esa.ESADeviceStandIn;

/**
 * Stand-in for an IDN server, the network unit of a laser projector, which is outside the
 * project. It answers IDN-Hello on UDP 7255 from what it is given: a scan request 0x10 with a scan
 * reply 0x11 (protocol v1.0) that echoes the request's sequence and client group and gives its unit
 * ID and name, and a service-map request 0x12 with a 0x13 that lists the given services. With -log
 * the same unit is also the ESA device (ESADeviceStandIn) on the same address.
 *
 * java stubs.idn.IDNServerStandIn [-bind ADDRESS] [-unit UNITID] [-name NAME]
 *     [-service ID:TYPE:NAME]... [-log FILE]
 *
 * It binds to all local addresses unless -bind names one; TYPE is a service type name such as
 * lapro, DMX512 or audio.
 */
public class IDNServerStandIn implements Runnable
{
	private DatagramSocket socket;
	private IDNUnitID unitID;
	private String name;
	private IDNServiceMap serviceMap;

	public IDNServerStandIn(InetAddress bindAddr, IDNUnitID unitID, String name, IDNServiceMap serviceMap)
		throws IOException
	{
		this.unitID = unitID;
		this.name = name;
		this.serviceMap = serviceMap;
		socket = new DatagramSocket(new InetSocketAddress(bindAddr, IDNHelloConstants.IDNVAL_HELLO_UDP_PORT));
		new Thread(this, "IDN server stand-in").start();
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

				IDNPacket request = new IDNPacket(0);
				request.readFrom(ByteBuffer.wrap(data, 0, packet.getLength()));
				IDNPacket reply;
				if(request.getCommand() == IDNHelloConstants.IDNCMD_SCAN_REQUEST)
				{
					IDNScanRspPacket scanReply = new IDNScanRspPacket();
					scanReply.setProtocolVersion(0x10);
					scanReply.setUnitID(unitID);
					scanReply.setHostName(name);
					reply = scanReply;
				}
				else if(request.getCommand() == IDNHelloConstants.IDNCMD_SERVICEMAP_REQUEST)
				{
					IDNServiceMapRspPacket mapReply = new IDNServiceMapRspPacket();
					mapReply.setServiceMap(serviceMap);
					reply = mapReply;
				}
				else
				{
					continue;
				}
				reply.setClientGroup(request.getClientGroup());
				ByteBuffer bb = reply.writeTo(ByteBuffer.allocate(1500), request.getSequence());
				socket.send(new DatagramPacket(bb.array(), bb.limit(), packet.getSocketAddress()));
			}
			catch(Exception e)
			{
				if(!socket.isClosed())
				{
					System.err.println("IDN server stand-in: " + e);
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
		IDNUnitID unitID = IDNUnitID.parseString("07-020011223344");
		String name = "IDN StandIn";
		IDNServiceMap serviceMap = new IDNServiceMap();
		File logFile = null;
		for(int i=0; i+1<args.length; i+=2)
		{
			String value = args[i + 1];
			if(args[i].equals("-bind"))
			{
				bindAddr = InetAddress.getByName(value);
			}
			else if(args[i].equals("-unit"))
			{
				unitID = IDNUnitID.parseString(value);
			}
			else if(args[i].equals("-name"))
			{
				name = value;
			}
			else if(args[i].equals("-service"))
			{
				String[] parts = value.split(":", 3);
				IDNServiceMap.ServiceEntry service = new IDNServiceMap.ServiceEntry(Integer.parseInt(parts[0]), parts[2]);
				service.serviceType = ParsecTools.getServiceTypeInt(parts[1]);
				serviceMap.addServiceEntry(service, 0);
			}
			else if(args[i].equals("-log"))
			{
				logFile = new File(value);
			}
		}

		new IDNServerStandIn(bindAddr, unitID, name, serviceMap);
		System.out.println("IDN server stand-in " + unitID + " (" + name + ") on UDP " + IDNHelloConstants.IDNVAL_HELLO_UDP_PORT);
		if(logFile != null)
		{
			new ESADeviceStandIn(bindAddr, name, logFile);
			System.out.println("ESA device stand-in on UDP " + ESADeviceStandIn.ESA_UDP_PORT + ", log " + logFile);
		}
	}
}
