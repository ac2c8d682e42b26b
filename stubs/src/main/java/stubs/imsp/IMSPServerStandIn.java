package stubs.imsp;

import jalmera.parsec.MediaSource;
import jalmera.parsec.ParsecException;
import jalmera.parsec.idn.IDNSource;
import jalmera.parsec.wav.WAVSource;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

/**
 * Stand-in for an IMSP media server (a server that holds laser shows and streams them to the
 * player), which is outside the project. It serves the media files of one folder on TCP: it greets
 * each connection with WELCOME 0x2200 and answers each MEDIA_QUERY 0x2208 with a MEDIA_SUMMARY
 * 0x2209 computed from the file that the query's path names inside the folder: the duration and one
 * drain per track of the file's first IDN stream, or per jack of a WAV file's layout. A path outside
 * the folder, or a file that can't be read as media, closes the connection. It streams nothing.
 *
 * Messages are [u16 size incl. these 4 bytes][u16 content ID][body], big-endian. The summary body is
 * a 12-byte header (headerSize 12, media path size, drain entry size 24, drain count, s32 duration
 * in ms, counted from the start of the message), the 24-byte drain entries (serviceID, serviceType,
 * flags, reserved, 20-byte name) and then the media path.
 *
 * java stubs.imsp.IMSPServerStandIn [-bind ADDRESS] [-port PORT] [-media FOLDER]
 *
 * It binds to all local addresses unless -bind names one; port 0 takes a free port, and the port
 * in use is printed.
 */
public class IMSPServerStandIn implements Runnable
{
	private static final int WELCOME = 0x2200;
	private static final int MEDIA_QUERY = 0x2208;
	private static final int MEDIA_SUMMARY = 0x2209;

	private ServerSocket serverSocket;
	private Path folder;

	public IMSPServerStandIn(InetAddress bindAddr, int port, File folder) throws IOException
	{
		this.folder = folder.getCanonicalFile().toPath();
		serverSocket = new ServerSocket();
		serverSocket.bind(new InetSocketAddress(bindAddr, port));
		new Thread(this, "IMSP server stand-in").start();
	}

	public int getPort()
	{
		return serverSocket.getLocalPort();
	}

	private static void writeMessage(OutputStream out, int contentID, byte[] body) throws IOException
	{
		ByteBuffer bb = ByteBuffer.allocate(4 + body.length);
		bb.putShort((short) bb.capacity());
		bb.putShort((short) contentID);
		bb.put(body);
		// one write a message, so the message goes out whole
		out.write(bb.array());
		out.flush();
	}

	private byte[] buildSummary(String mediaPath) throws IOException, ParsecException
	{
		Path path = folder.resolve(mediaPath.replaceFirst("^/+", "")).normalize();
		if(!path.startsWith(folder))
		{
			throw new IOException("Outside the media folder: " + mediaPath);
		}
		File file = path.toFile();
		MediaSource source;
		if(file.getName().toLowerCase().endsWith(".idn"))
		{
			source = IDNSource.createSource(file);
		}
		else if(file.getName().toLowerCase().endsWith(".wav"))
		{
			source = WAVSource.createSource(file);
		}
		else
		{
			throw new IOException("Not a media file: " + mediaPath);
		}
		MediaSource.Trunk trunk = source.getFeed().trunks.get(0);
		List<MediaSource.Jack> jacks = trunk.jacks;
		byte[] pathBytes = mediaPath.getBytes(StandardCharsets.UTF_8);

		ByteBuffer bb = ByteBuffer.allocate(8 + 24 * jacks.size() + pathBytes.length);
		bb.put((byte) 12);
		bb.put((byte) pathBytes.length);
		bb.put((byte) 24);
		bb.put((byte) jacks.size());
		bb.putInt((int) trunk.durationMS);
		for(int i=0; i<jacks.size(); i++)
		{
			MediaSource.Jack jack = jacks.get(i);
			// IDN tracks carry their service ID; the jacks of a WAV layout are numbered from 1
			String serviceID = jack.getSetupArg("serviceID");
			bb.put((byte) (serviceID != null ? Integer.parseInt(serviceID.trim()) : i + 1));
			bb.put((byte) jack.serviceType);
			bb.put((byte) 0);
			bb.put((byte) 0);
			byte[] name = (jack.jackName != null ? jack.jackName : "").getBytes(StandardCharsets.UTF_8);
			bb.put(name, 0, Math.min(name.length, 20));
			bb.position(bb.position() + 20 - Math.min(name.length, 20));
		}
		bb.put(pathBytes);
		return bb.array();
	}

	private void serve(Socket socket)
	{
		try(Socket s = socket)
		{
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			writeMessage(out, WELCOME, new byte[0]);
			while(true)
			{
				byte[] message = new byte[in.readUnsignedShort() - 2];
				in.readFully(message);
				ByteBuffer bb = ByteBuffer.wrap(message);
				if((bb.getShort() & 0xFFFF) == MEDIA_QUERY)
				{
					String mediaPath = new String(message, 2, message.length - 2, StandardCharsets.UTF_8);
					System.out.println("media query " + mediaPath);
					writeMessage(out, MEDIA_SUMMARY, buildSummary(mediaPath));
				}
			}
		}
		catch(Exception e)
		{
			if(!(e instanceof java.io.EOFException))
			{
				System.err.println("IMSP server stand-in: " + e);
			}
		}
	}

	public void run()
	{
		while(!serverSocket.isClosed())
		{
			try
			{
				Socket socket = serverSocket.accept();
				new Thread(() -> serve(socket), "IMSP connection").start();
			}
			catch(IOException e)
			{
				if(!serverSocket.isClosed())
				{
					System.err.println("IMSP server stand-in: " + e);
				}
			}
		}
	}

	public void close() throws IOException
	{
		serverSocket.close();
	}

	public static void main(String[] args) throws IOException
	{
		InetAddress bindAddr = null;
		int port = 0;
		File folder = new File(".");
		for(int i=0; i+1<args.length; i+=2)
		{
			String value = args[i + 1];
			if(args[i].equals("-bind"))
			{
				bindAddr = InetAddress.getByName(value);
			}
			else if(args[i].equals("-port"))
			{
				port = Integer.parseInt(value);
			}
			else if(args[i].equals("-media"))
			{
				folder = new File(value);
			}
		}

		IMSPServerStandIn server = new IMSPServerStandIn(bindAddr, port, folder);
		System.out.println("IMSP media server stand-in on TCP " + server.getPort() + ", media " + server.folder);
	}
}
