/*
 * Tests ESAConcurrentLink against a DatagramSocket bound to the loopback ESA port, which reads the
 * link's requests and sends hand-built replies. Each test gets a fresh link plus a receiver thread
 * that calls receive() in a loop and queues every 0x2000 payload, so exchanges on other threads
 * get their replies only through that loop. close() interrupts the receiver and checks that it
 * ends, which relies on receive() returning within its poll time.
 */
package jalmera.io.esa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jalmera.io.esa.chunks.ESAChunk;
import jalmera.io.esa.chunks.ESANameRspChunk;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The link against a socket on this machine that plays the device.
 */
class ESAConcurrentLinkTest
{
	private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

	private DatagramSocket device;
	private ESAConcurrentLink link;
	private LinkedBlockingQueue<ByteBuffer> logChunks = new LinkedBlockingQueue<ByteBuffer>();
	private Thread receiver;

	@BeforeEach
	void open() throws Exception
	{
		// Binding the fixed ESA port fails if another socket on this machine already holds it.
		device = new DatagramSocket(new InetSocketAddress(LOOPBACK, ESAChunk.ESA_UDP_PORT));
		// Keeps request() from hanging a test when the link sends nothing.
		device.setSoTimeout(3000);
		link = new ESAConcurrentLink();
		link.open(LOOPBACK);
		// As WDeviceLogFrame's receive thread does
		receiver = new Thread()
		{
			public void run()
			{
				while(!isInterrupted())
				{
					try
					{
						// A new buffer on each call, since a queued one is read later by the test.
						ByteBuffer bb = ByteBuffer.allocate(1500);
						if(link.receive(bb) == 0x2000)
						{
							logChunks.add(bb);
						}
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		};
		receiver.start();
	}

	@AfterEach
	void close() throws Exception
	{
		receiver.interrupt();
		receiver.join(2000);
		assertFalse(receiver.isAlive(), "receive returns after an interrupt");
		link.close();
		device.close();
	}

	private DatagramPacket request() throws Exception
	{
		DatagramPacket packet = new DatagramPacket(new byte[1500], 1500);
		device.receive(packet);
		return packet;
	}

	private void reply(DatagramPacket request, int msgID, int tag, byte[] payload) throws Exception
	{
		// The header is u16 msgID then u16 tag, big-endian as ByteBuffer writes by default,
		// followed by the payload.
		ByteBuffer bb = ByteBuffer.allocate(4 + payload.length);
		bb.putShort((short)msgID).putShort((short)tag).put(payload);
		device.send(new DatagramPacket(bb.array(), bb.capacity(), request.getSocketAddress()));
	}

	@Test
	void exchangeTakesTheReplyWithItsTagWhileLogChunksGoToReceive() throws Exception
	{
		FutureTask<ESAChunk> exchange = new FutureTask<ESAChunk>(() -> link.exchange(new ESAChunk(0x125), 3000));
		new Thread(exchange).start();

		DatagramPacket request = request();
		ByteBuffer req = ByteBuffer.wrap(request.getData(), 0, request.getLength());
		assertEquals(0x125, req.getShort() & 0xFFFF);
		int tag = req.getShort() & 0xFFFF;
		assertFalse(req.hasRemaining());

		// A reply with another tag and an unasked log chunk arrive before the real reply: the
		// exchange must skip the first, and the receiver must queue the second.
		reply(request, 0x124, tag + 1, "Other".getBytes(StandardCharsets.UTF_8));
		reply(request, 0x2000, 0, new byte[] { 0, 7, 0, 1 });
		reply(request, 0x124, tag, "Unit 1".getBytes(StandardCharsets.UTF_8));

		ESAChunk rsp = exchange.get(3, TimeUnit.SECONDS);
		assertTrue(rsp instanceof ESANameRspChunk);
		assertEquals("Unit 1", ((ESANameRspChunk)rsp).getName());

		ByteBuffer chunk = logChunks.poll(3, TimeUnit.SECONDS);
		// receive() flips the buffer, so it holds just the 4 payload bytes: sessionID 7, then
		// sequence 1.
		assertEquals(0, chunk.position());
		assertEquals(4, chunk.limit());
		assertEquals(7, chunk.getShort());
		assertEquals(1, chunk.getShort());
	}

	@Test
	void silenceIsAnIOExceptionAndAnInterruptLeavesTheLinkUsable() throws Exception
	{
		// Unanswered, the 300 ms wait ends in SocketTimeoutException; request() then drains the
		// datagram it sent, so the next request() gets the second one.
		assertThrows(SocketTimeoutException.class, () -> link.exchange(new ESAChunk(0x401), 300));
		request();

		// An interrupted exchange still sends, waits for its reply and keeps the interrupt.
		new Thread(() ->
		{
			try
			{
				DatagramPacket request = request();
				Thread.sleep(200);
				// Echoes the tag read from bytes 2 and 3 of the request.
				reply(request, 0x400, ByteBuffer.wrap(request.getData()).getShort(2) & 0xFFFF, new byte[0]);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}).start();
		// With the flag already set, wait() throws at once, and the exchange must keep waiting
		// rather than give up.
		Thread.currentThread().interrupt();
		ESAChunk rsp = link.exchange(new ESAChunk(0x401), 3000);
		// Thread.interrupted checks the kept interrupt and also clears it for later code on this
		// thread.
		assertTrue(Thread.interrupted());
		assertEquals(0x400, rsp.getMsgID());
	}
}
