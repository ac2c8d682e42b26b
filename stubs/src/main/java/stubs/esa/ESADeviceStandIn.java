package stubs.esa;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * Stand-in for the ESA side of an IDN unit, the device whose log NetView's Device Log window
 * shows; the device is outside the project. It speaks ESA as jalmera.io.esa.chunks.ESAChunk lays
 * it out, on UDP 7256: the name request 0x125 gets 0x124 with its name, and the log commands 0x401
 * (1 start, 2 position, 8 keepAlive, 9 stop) get 0x400. Its log is the text file it is given:
 * line n of the file (from 0, lines appended later included) is log line n mod 65536. After a
 * start or position it sends the viewer of that session 0x2000 chunks with the session ID, a
 * sequence number that counts up per chunk, and the lines from the history (opt 2) or from the
 * resume line param2 (opt 0) on, then each new line. KeepAlive and stop from anyone but the
 * viewer of the session get no answer, and a viewer silent for 15 s is dropped.
 */
public class ESADeviceStandIn
{
	public static final int ESA_UDP_PORT = 7256;
	private static final int KEEPALIVE_TIMEOUT_MS = 15000;
	private static final int MAX_PAYLOAD = 1500;

	private DatagramSocket socket;
	private String name;
	private File logFile;
	private ArrayList<String> lines = new ArrayList<String>();

	// The viewer of the current session, null when there is none
	private SocketAddress viewer;
	private int sessionID;
	private int sequenceNum;
	private int nextLine;
	private long lastCommandTime;

	public ESADeviceStandIn(InetAddress bindAddr, String name, File logFile) throws IOException
	{
		this.name = name;
		this.logFile = logFile;
		readNewLines();
		socket = new DatagramSocket(new InetSocketAddress(bindAddr, ESA_UDP_PORT));

		new Thread("ESA device stand-in requests")
		{
			public void run()
			{
				byte[] data = new byte[MAX_PAYLOAD];
				while(!socket.isClosed())
				{
					DatagramPacket packet = new DatagramPacket(data, data.length);
					try
					{
						socket.receive(packet);
						answer(ByteBuffer.wrap(data, 0, packet.getLength()), packet.getSocketAddress());
					}
					catch(Exception e)
					{
						report(e);
					}
				}
			}
		}.start();

		new Thread("ESA device stand-in log")
		{
			public void run()
			{
				while(!socket.isClosed())
				{
					try
					{
						Thread.sleep(200);
						readNewLines();
						sendLines();
					}
					catch(Exception e)
					{
						report(e);
					}
				}
			}
		}.start();
	}

	private void report(Exception e)
	{
		if(!socket.isClosed())
		{
			System.err.println("ESA device stand-in: " + e);
		}
	}

	public void close()
	{
		socket.close();
	}

	/**
	 * Takes the file's complete lines that are new since the last call.
	 */
	private synchronized void readNewLines() throws IOException
	{
		String[] fileLines = new String(Files.readAllBytes(logFile.toPath()), StandardCharsets.UTF_8).split("\r?\n", -1);
		for(int i=lines.size(); i<fileLines.length-1; i++)
		{
			lines.add(fileLines[i]);
		}
	}

	private void send(ByteBuffer bb, SocketAddress target) throws IOException
	{
		bb.flip();
		socket.send(new DatagramPacket(bb.array(), bb.limit(), target));
	}

	private synchronized void answer(ByteBuffer in, SocketAddress src) throws IOException
	{
		int msgID = in.getShort() & 0xFFFF;
		int tag = in.getShort() & 0xFFFF;
		ByteBuffer out = ByteBuffer.allocate(MAX_PAYLOAD);
		if(msgID == 0x125)
		{
			out.putShort((short)0x124).putShort((short)tag).put(name.getBytes(StandardCharsets.UTF_8));
			send(out, src);
		}
		else if(msgID == 0x401)
		{
			int cmd = in.get() & 0xFF;
			int opt = in.get() & 0xFF;
			in.getShort();
			int param1 = in.getShort() & 0xFFFF;
			int param2 = in.getShort() & 0xFFFF;
			System.out.println("ESA " + src + ": cmd=" + cmd + " opt=" + opt + " param1=" + param1 + " param2=" + param2);

			if(cmd == 1 || cmd == 2)
			{
				viewer = src;
				sessionID = param1;
				sequenceNum = 0;
				nextLine = (opt == 0) ? findLine(param2) : 0;
			}
			else if(!src.equals(viewer))
			{
				return;
			}
			else if(cmd == 9)
			{
				viewer = null;
			}
			lastCommandTime = System.currentTimeMillis();
			out.putShort((short)0x400).putShort((short)tag);
			send(out, src);
			sendLines();
		}
	}

	/**
	 * The latest line with the given number, or the first line if none has it.
	 */
	private int findLine(int lineNum)
	{
		for(int i=lines.size()-1; i>=0; i--)
		{
			if((i & 0xFFFF) == lineNum)
			{
				return i;
			}
		}
		return 0;
	}

	private synchronized void sendLines() throws IOException
	{
		if(viewer != null && System.currentTimeMillis() - lastCommandTime > KEEPALIVE_TIMEOUT_MS)
		{
			viewer = null;
		}
		while(viewer != null && nextLine < lines.size())
		{
			ByteBuffer out = ByteBuffer.allocate(4 + MAX_PAYLOAD);
			out.putShort((short)0x2000).putShort((short)0);
			out.putShort((short)sessionID).putShort((short)sequenceNum);
			while(nextLine < lines.size())
			{
				// One byte per char; a line is cut at 255 bytes.
				byte[] text = lines.get(nextLine).getBytes(StandardCharsets.ISO_8859_1);
				int length = Math.min(text.length, 255);
				if(out.position() + 4 + length > out.capacity())
				{
					break;
				}
				out.putShort((short)nextLine).put((byte)0).put((byte)length).put(text, 0, length);
				nextLine++;
			}
			send(out, viewer);
			sequenceNum = (sequenceNum + 1) & 0xFFFF;
		}
	}
}
