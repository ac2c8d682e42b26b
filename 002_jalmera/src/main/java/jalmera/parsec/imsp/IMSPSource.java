/*
 * Fetches a media description from a remote server over TCP and merges it into a MediaSource's
 * single trunk. One socket carries a short exchange: it reads a welcome message, sends a query
 * carrying the URI path, and reads back a summary with a duration and a list of drains. The three
 * steps must run in that order and share one buffer. Each drain is then paired with a configured
 * jack by service ID or by name, or given a new jack, and a configured jack left without a drain
 * makes setup fail. Failures gain hints naming the trunk and the URI as they propagate out of
 * createSource or checkSource.
 */
package jalmera.parsec.imsp;

import jalmera.io.idn.IDNTools;
import jalmera.parsec.GenericParsecException;
import jalmera.parsec.InternalParsecException;
import jalmera.parsec.MediaSource;
import jalmera.parsec.ParsecException;
import jalmera.parsec.ParsecTools;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class IMSPSource {
	
	
	
	//******************************************************
	// IMSP cookie
	//******************************************************
	
	public static class MediaCookie {
		/**
		 * Taken from the summary header, in milliseconds, and copied onto the trunk.
		 */
		public int durationMS;
		
		/**
		 * Drains in the order they appear in the summary message, filled by readMediaSummary.
		 */
		ArrayList<DrainEntry> drainList;
	}
	
	/**
	 * One drain as read from the summary; each numeric field comes from a single unsigned byte, so
	 * readMediaSummary gives it a value from 0 to 255.
	 */
	public static class DrainEntry {
		public int serviceID;
		public int serviceType;
		public int flags;
		public String drainName;

		public DrainEntry() {
		}
	}
	
	
	
	//******************************************************
	// read/write tools
	//******************************************************
	
	private static void readMessage(InputStream in,ByteBuffer buf)
	throws IOException {
		// Every message starts with a two-byte big-endian total size that counts itself, so those
		// two bytes are read first. The content goes straight into the backing array and the
		// position stays at 0, so callers parse from the size field; for size 40 the remaining 38
		// bytes land at offsets 2 to 39 and the limit becomes 40.
		buf.clear();
		new DataInputStream(in).readFully(buf.array(),0,2);
		int size = (int)buf.getShort(0)&0x0000FFFF;
		// Below 4 there is no room for the size and content ID that every message carries.
		if (size<4)
			throw new IOException("Invalid message size "+size);
		new DataInputStream(in).readFully(buf.array(),2,size-2);
		buf.limit(size);
	}
	
	private static void writeMessage(OutputStream out,ByteBuffer buf)
	throws IOException {
		// Sends exactly the bytes up to the limit, so the caller must set the limit to the message
		// length first.
		out.write(buf.array(),0,buf.limit());
	}
	
	
	
	//******************************************************
	// low level messages
	//******************************************************

	private static final int IDNVAL_CID_IMSP_WELCOME        = 0x00002200;
	private static final int IDNVAL_CID_IMSP_PING_REQUEST   = 0x00002204;
	private static final int IDNVAL_CID_IMSP_PING_RESPONSE  = 0x00002205;
	private static final int IDNVAL_CID_IMSP_MEDIA_QUERY    = 0x00002208;
	private static final int IDNVAL_CID_IMSP_MEDIA_SUMMARY  = 0x00002209;
	private static final int IDNVAL_CID_IMSP_TUNNEL         = 0x00002210;

	/**
	 * Only the content ID is checked; any payload after it is ignored.
	 */
	private static void readWelcome(InputStream in,ByteBuffer buf)
	throws IOException,ParsecException {
		readMessage(in,buf);
		int msgSize = (int)buf.getShort()&0x0000FFFF;		
		int contentID = (int)buf.getShort()&0x0000FFFF;
		if (contentID!=IDNVAL_CID_IMSP_WELCOME)
			throw new GenericParsecException(String.format("Invalid welcome message, totalSize=%d, contentID=%04X",msgSize,contentID));
	}
	
	private static void writeMediaQuery(OutputStream out,ByteBuffer buf,URI uri)
	throws IOException {
		buf.clear();
		// The size is unknown until the path is written, so a zero placeholder goes in first and
		// is patched afterwards; for the path "/a" the message is 2+2+2 bytes and the size field
		// becomes 6.
		buf.putShort((short)0);
		buf.putShort((short)IDNVAL_CID_IMSP_MEDIA_QUERY);
		// Only the path component of the URI is sent, as UTF-8 bytes with no terminator; host,
		// port and query are not sent.
		buf.put(uri.getPath().getBytes(StandardCharsets.UTF_8));
		buf.putShort(0,(short)buf.position());		
		buf.limit(buf.position());		
		writeMessage(out,buf);
	}
	
	/**
	 * Parses the summary with relative reads from offset 0: size and content ID, then four
	 * single-byte header fields, then the duration. It then skips to offset headerSize from the
	 * message start, where the drain entries begin.
	 */
	private static MediaCookie readMediaSummary(InputStream in,ByteBuffer buf)
	throws IOException,ParsecException {
		readMessage(in,buf);
		int msgSize = (int)buf.getShort()&0x0000FFFF;
		int contentID = (int)buf.getShort()&0x0000FFFF;
		if (contentID!=IDNVAL_CID_IMSP_MEDIA_SUMMARY||msgSize<12)
			throw new GenericParsecException(String.format("Invalid drain list message, totalSize=%d, contentID=%04X",msgSize,contentID));		
		MediaCookie cookie = new MediaCookie();
		int headerSize = (int)buf.get()&0x000000FF;
		int mediaPathSize = (int)buf.get()&0x000000FF;
		int drainEntrySize = (int)buf.get()&0x000000FF;
		int drainEntryCount = (int)buf.get()&0x000000FF;
		// The minimum of 12 equals the bytes read so far (4 of prefix, 4 byte fields, 4 of
		// duration), so the skip below is never negative; each entry needs at least the 24 bytes
		// parsed per entry.
		if (headerSize<12||headerSize>msgSize||drainEntrySize<24)
			throw new GenericParsecException(String.format("Invalid drain list header, totalSize=%d, headerSize=%d, drainEntrySize=%d",msgSize,headerSize,drainEntrySize));
		cookie.durationMS = buf.getInt();
		for (int i=headerSize-12;i>0;i--)
			buf.get();
		// mediaPathSize is only checked for being nonzero; the path bytes themselves are not read.
		if (mediaPathSize==0)
			throw new GenericParsecException("Invalid media path");
		// Keeps the entry loop inside the message: with msgSize 100, headerSize 12 and
		// drainEntrySize 24, (100-4-12)/24 is 3, so a count above 3 is refused.
		if ((msgSize-4-headerSize)/drainEntrySize<drainEntryCount)
			throw new GenericParsecException(String.format("Invalid drain list, listSize=%d, drainEntrySize=%d, drainEntryCount=%d",msgSize,drainEntrySize,drainEntryCount));
		cookie.drainList = new ArrayList<DrainEntry>();
		for (int i=0;i<drainEntryCount;i++) {
			DrainEntry entry = new DrainEntry();
			// The first 24 bytes of an entry are these four single bytes plus the 20 handed to the
			// name reader; any extra bytes in a larger entry are skipped so the next entry starts
			// on its boundary.
			entry.serviceID = (int)buf.get()&0x0000000FF;
			entry.serviceType = (int)buf.get()&0x0000000FF;
			entry.flags = (int)buf.get()&0x0000000FF;
			int reserved = (int)buf.get()&0x0000000FF;
			entry.drainName = IDNTools.readStringField(buf,20);
			for (int j=drainEntrySize-24;j>0;j--)
				buf.get();
			cookie.drainList.add(entry);
		}
		return cookie;
	}
	
	
	
	//******************************************************
	// setup retrieval
	//******************************************************
	
	private static MediaCookie retrieveRemoteSetup(URI uri)
	throws IOException,ParsecException {
		// There is no default port, so a URI without one is refused before connecting. A URI
		// without a host has no port either.
		if (uri.getPort()<0)
			throw new GenericParsecException("Invalid media URI, host and port are required");
		// The finally block closes the socket on every path, including failures while connecting
		// or parsing, and swallows close errors so they cannot replace the original exception.
		Socket sock = new Socket();
		try {
			// Connecting waits at most 1000 ms, and the read timeout set below makes each blocking
			// read fail after 1000 ms; prepareSource reports that failure as a network I/O error.
			sock.connect(new InetSocketAddress(uri.getHost(),uri.getPort()),1000);
			InputStream in = sock.getInputStream();
			OutputStream out = sock.getOutputStream();
			sock.setSoTimeout(1000);
			// One 64 KiB buffer is reused for all three messages and holds any of them, since the
			// size field cannot exceed 65535.
			ByteBuffer buffer = ByteBuffer.allocate(65536);
			// The server speaks first, so the welcome is read before the query is sent.
			readWelcome(in,buffer);
			writeMediaQuery(out,buffer,uri);
			return readMediaSummary(in,buffer);			
		} finally {
			try { sock.close(); } catch (Throwable t) { }
		}
	}
	
	
	
	//******************************************************
	// jack setup
	//******************************************************

	private static void prepareJack(
			MediaSource.Jack jack,
			DrainEntry drainEntry
	) throws ParsecException {
		// Only the comment and the service type come from the drain; other jack settings stay as
		// configured.
		jack.comment = null;
		jack.serviceType = drainEntry.serviceType;
	}

	
	
	/**
	 * Takes the first jack in array order that matches the drain. A jack matches by ID when its
	 * serviceID setup arg is a positive number equal to serviceID and its name is unset or equals
	 * drainName. A jack matches by name when it has no serviceID arg and its name equals
	 * drainName. Once a name match is found, no later jack can be taken. The chosen slot is
	 * nulled, so each configured jack serves at most one drain; null means no match.
	 */
	private static MediaSource.Jack fetchJack(
		MediaSource.Jack[] jackArray,
		int serviceID,
		String drainName
	) {
		int maxScore=0, rankScore;
		int matchZ=-1;
		for (int z=0;z<jackArray.length;z++) {
			MediaSource.Jack jack = jackArray[z];
			if (jack!=null) {
				String sidName = ParsecTools.trimString(jack.getSetupArg("serviceID"));
				int jackSID;
				try {			
					// A non-numeric serviceID arg becomes -1, which fails the ID rule. Because the
					// arg is present, the name rule is skipped too, so such a jack is never
					// matched.
					jackSID = sidName==null ? -1 : Integer.parseInt(sidName);
				}
				catch (NumberFormatException ne) {
					jackSID = -1;
				}
				String jackName = ParsecTools.trimString(jack.jackName);
				// A jack with the right service ID but a different name is not taken, and the loop
				// goes on to later jacks.
				if (matchZ<0&&maxScore<10&&jackSID>0&&jackSID==serviceID) {
					rankScore = 10;
					if (jackName==null||(drainName!=null&&jackName.equals(drainName))) {
						matchZ = z;
						break;
					}
				} else if (matchZ<0&&maxScore<5&&sidName==null&&jackName!=null&&drainName!=null&&jackName.equals(drainName)) {
					matchZ = z;
					maxScore = 5;
				}
			}
		}
		if (matchZ>=0) {
			MediaSource.Jack jack = jackArray[matchZ];
			jackArray[matchZ] = null;
			return jack;
		}
		return null;
	}
	
	
	
	//******************************************************
	// trunk setup
	//******************************************************

	private static void prepareTrunk(
			MediaSource.Trunk trunk,
			MediaCookie remoteSetup
	) throws ParsecException {		
		// A name of only whitespace counts as no name: "mix" gives the label "Stream: mix", and no
		// name gives "Stream".
		String trunkName = trunk.trunkName;
		if (trunkName!=null&&((trunkName=trunkName.trim()).length()==0))
			trunkName = null;
		trunk.label = "Stream";
		if (trunkName!=null)
			trunk.label = trunk.label+": "+trunkName;
		trunk.durationMS = remoteSetup.durationMS;
		// A snapshot of the configured jacks; fetchJack nulls each slot it uses, so slots still
		// set after the loop are jacks with no drain.
		MediaSource.Jack[] jackArray = new MediaSource.Jack[trunk.jacks.size()];
		trunk.jacks.toArray(jackArray);
		for (DrainEntry drainEntry : remoteSetup.drainList) {
			int sid;
			if ((sid=drainEntry.serviceID)<0)
				continue;
			String drainName = ParsecTools.trimString(drainEntry.drainName);
			MediaSource.Jack jack = fetchJack(jackArray,sid,drainName);
			if (jack==null) {
				jack = trunk.addJack(drainName);
				// New jacks are enabled only when the trunk had no configured jacks at all; if any
				// jack was configured, extra drains appear disabled.
				if (jackArray.length==0)
					jack.routing.enabled = true;
				else
					jack.routing.enabled = false;
			} else {
				// A matched jack takes the drain's name, so a jack matched by service ID alone
				// gains a name here.
				jack.jackName = drainName;
			}
			// Storing the service ID lets a later checkSource on the same source match this jack
			// by ID.
			jack.putSetupArg("serviceID",Integer.toString(sid));
			prepareJack(jack,drainEntry);
		}
		// Only the first leftover jack is reported, numbered from 1 by its position in the
		// configured list.
		for (int z=0;z<jackArray.length;z++) {
			MediaSource.Jack jack = jackArray[z];
			if (jack==null)
				continue;
			String sidDesc = jack.getSetupArg("serviceID");
			StringBuilder buf = new StringBuilder();
			buf.append("Jack ").append(z+1);
			if (jack.jackName!=null)
				buf.append(" (").append(jack.jackName).append(")");
			if (sidDesc!=null)
				buf.append(", serviceID ").append(sidDesc);
			buf.append(" assignment error (unmatched)");
			throw new GenericParsecException(buf.toString());			
		}
	}
	
	
	
	//******************************************************
	// media source setup
	//******************************************************

	private static void prepareSource(MediaSource source)
	throws ParsecException {
		MediaCookie remoteSetup;
		try {
			// Any IOException, including a connect or read timeout, becomes a ParsecException
			// carrying the trace as details.
			remoteSetup = retrieveRemoteSetup(source.getFeed().absoluteURI);
		} catch (IOException ie) {
			GenericParsecException pe = new GenericParsecException("Network I/O error");
			pe.setDetails(ParsecTools.getTraceDetails(ie));
			throw pe;
		}
		int trunkCount = source.getFeed().trunks.size();
		// A source with no trunk gets one enabled trunk; more than one is refused, since the
		// single drain list is merged into trunk 0.
		if (trunkCount==0) {
			MediaSource.Trunk trunk = source.getFeed().addTrunk(null);
			trunk.enabled = true;
		} else if (trunkCount!=1) {
			throw new GenericParsecException("Invalid trunk count "+trunkCount);
		}
		MediaSource.Trunk trunk = source.getFeed().trunks.get(0);
		trunk.layout = null;			
		try {
			prepareTrunk(trunk,remoteSetup);
		} catch (ParsecException pe) {
			// Only one trunk is ever processed, so the hint always names trunk 1.
			int trunkNumber = 1;
			String trunkName = ParsecTools.trimString(trunk.trunkName);
			String trunkLayout = ParsecTools.trimString(trunk.layout);
			StringBuilder buf = new StringBuilder();
			buf.append("Trunk ").append(trunkNumber);
			if (trunkName!=null)
				buf.append(" (").append(trunkName).append(")");
			if (trunkLayout!=null)
				buf.append(", layout: ").append(trunkLayout);
			pe.addHint(buf.toString());
			throw pe;
		}
	}
	
	
	
	//******************************************************
	// API calls
	//******************************************************
	
	public static MediaSource createSource(URI uri)
	throws ParsecException {
		// Unlike checkSource, this method rejects a null URI up front as an internal error.
		if (uri==null)
			throw new InternalParsecException("Invalid parameter");
		MediaSource source = new MediaSource(uri);
		try {
			prepareSource(source);
			return source;
		} catch (ParsecException pe) {
			// The URI hint is added after any trunk hint added inside prepareSource.
			pe.addHint("Media URI: "+source.getFeed().absoluteURI.toString());
			throw pe;
		}		
	}
	
	
	
	/**
	 * Repeats the remote query and merge on an existing source. Jacks that already carry a
	 * serviceID arg from an earlier run are matched by ID, and a jack that no longer has a drain
	 * makes the check fail.
	 */
	public static void checkSource(MediaSource source)
	throws ParsecException {
		try {
			prepareSource(source);
		} catch (ParsecException pe) {
			pe.addHint("Media URI: "+source.getFeed().absoluteURI.toString());
			throw pe;
		}		
	}

}
