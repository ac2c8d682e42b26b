package jalmera.io.esa;

import jalmera.io.esa.chunks.ESAChunk;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;

/**
 * A UDP link to one device's ESA port. receive() is the only reader of the socket: it returns the
 * chunks the device sends unasked and hands each reply to the exchange() that waits for its tag,
 * so one thread keeps calling receive() while others exchange. Neither is cut short by an
 * interrupt: receive() returns -1 within POLL_MS, exchange() waits for its reply or timeout and
 * then sets the interrupt flag again, and the link stays usable.
 */
public class ESAConcurrentLink
{
	private static final int POLL_MS = 100;

	private DatagramSocket socket;
	private InetSocketAddress remote;
	private byte[] receiveData = new byte[65536];

	private final Object exchangeLock = new Object();
	private int lastTag = 0;
	private int pendingTag = 0;
	private ESAChunk reply;

	public void open(InetAddress remoteAddress) throws IOException
	{
		// The socket stays unconnected, so an absent device gives timeouts, not ICMP errors.
		remote = new InetSocketAddress(remoteAddress, ESAChunk.ESA_UDP_PORT);
		socket = new DatagramSocket();
		socket.setSoTimeout(POLL_MS);
	}

	/**
	 * Sends the request and waits for the reply with its tag. A timeout is a
	 * SocketTimeoutException; exchanges from several threads take turns.
	 */
	public ESAChunk exchange(ESAChunk req, int timeoutMs) throws IOException, ESAException
	{
		synchronized(exchangeLock)
		{
			int tag;
			synchronized(this)
			{
				lastTag = lastTag % 0xFFFF + 1;
				tag = pendingTag = lastTag;
				reply = null;
			}
			ByteBuffer bb = req.writeTo(ByteBuffer.allocate(1500), tag);
			socket.send(new DatagramPacket(bb.array(), bb.limit(), remote));

			long deadline = System.currentTimeMillis() + timeoutMs;
			boolean interrupted = false;
			try
			{
				synchronized(this)
				{
					while(reply == null)
					{
						long waitMs = deadline - System.currentTimeMillis();
						if(waitMs <= 0)
						{
							pendingTag = 0;
							throw new SocketTimeoutException("No reply to 0x" + req.getHexMsgID() + " within " + timeoutMs + " ms");
						}
						try
						{
							wait(waitMs);
						}
						catch(InterruptedException e)
						{
							interrupted = true;
						}
					}
					pendingTag = 0;
					return reply;
				}
			}
			finally
			{
				if(interrupted)
				{
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	/**
	 * Waits up to POLL_MS for one datagram from the device. An unasked chunk (tag 0) leaves its
	 * payload flipped in bb. Returns the message ID, or -1 when nothing came.
	 */
	public int receive(ByteBuffer bb) throws IOException, ESAException
	{
		DatagramPacket packet = new DatagramPacket(receiveData, receiveData.length);
		try
		{
			socket.receive(packet);
		}
		catch(SocketTimeoutException e)
		{
			return -1;
		}
		if(!remote.equals(packet.getSocketAddress()))
		{
			return -1;
		}

		ByteBuffer in = ByteBuffer.wrap(receiveData, 0, packet.getLength());
		ESAChunk chunk = ESAChunk.readFrom(in);
		if(chunk.getTag() == 0)
		{
			if(in.remaining() > bb.remaining())
			{
				throw new ESAException(-1, "Chunk 0x" + chunk.getHexMsgID() + " too long (" + in.remaining() + " bytes)");
			}
			bb.put(in);
			bb.flip();
		}
		else
		{
			synchronized(this)
			{
				if(chunk.getTag() == pendingTag)
				{
					reply = chunk;
					notifyAll();
				}
			}
		}
		return chunk.getMsgID();
	}

	public void close() throws IOException
	{
		socket.close();
	}
}
