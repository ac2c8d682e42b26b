/*
 * Builds a MediaSource from a WAV file and checks an existing one against its file. readHeader
 * walks the RIFF chunks, validates the fmt chunk and derives a duration from the data chunk size.
 * prepareSource then makes sure the feed has exactly one trunk and picks a layout from the channel
 * count if none is set. prepareTrunk checks the layout's playback profile and assigns jacks,
 * reusing existing jacks before creating new ones. Every ParsecException gains hints as it passes
 * back up through prepareSource and createSource/checkSource.
 */
package jalmera.parsec.wav;

import jalmera.parsec.GenericParsecException;
import jalmera.parsec.InternalParsecException;
import jalmera.parsec.MediaSource;
import jalmera.parsec.ParsecException;
import jalmera.parsec.ParsecTools;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class WAVSource {

	/**
	 * Carries what readHeader found into prepareTrunk; avgBytesPerSec stays 0 until a fmt chunk
	 * has been parsed, which the data-chunk branch uses to detect a missing fmt chunk.
	 */
	private static class HeaderCookie {
		public int numChannels;
		public long durationMS;
		public int avgBytesPerSec;
	}

	private static int readLE16(RandomAccessFile raf) throws IOException {
		byte[] buf = new byte[2];
		raf.readFully(buf);
		// Little-endian: the first byte is the low one, e.g. bytes 0x80 0xBB give 0xBB80 = 48000.
		return (buf[0]&0xFF)|((buf[1]&0xFF)<<8);
	}

	private static int readLE32(RandomAccessFile raf) throws IOException {
		byte[] buf = new byte[4];
		raf.readFully(buf);
		// The top byte shifted by 24 can make the int negative, e.g. FF FF FF FF gives -1; callers
		// that need the unsigned size mask it with 0xFFFFFFFFL.
		return (buf[0]&0xFF)|((buf[1]&0xFF)<<8)|((buf[2]&0xFF)<<16)|((buf[3]&0xFF)<<24);
	}

	private static HeaderCookie readHeader(RandomAccessFile raf)
	throws IOException,ParsecException {

		HeaderCookie hc = new HeaderCookie();

		byte[] buf = new byte[4];
		raf.readFully(buf);

		if (buf[0] != 'R' || buf[1] != 'I' || buf[2] != 'F' || buf[3]!= 'F') {
			throw new GenericParsecException("Not a RIFF file");
		}

		// The declared RIFF size is ignored; the chunk loop is bounded by the real file length
		// instead.
		readLE32(raf);	// Skip container size

		raf.readFully(buf);

		if (buf[0] != 'W' || buf[1] != 'A' || buf[2] != 'V' || buf[3]!= 'E') {
			throw new GenericParsecException("Not a WAVE-RIFF file");
		}

		long fileSize = raf.length();

		// Ends at end of file or right after the data chunk; with no data chunk durationMS stays
		// 0. A truncated chunk header makes readFully throw EOFException, which prepareSource
		// reports as a file I/O error.
		for (;;) {
			if (raf.getFilePointer() >= fileSize) {
				break;
			}

			raf.readFully(buf);
			// Masked so sizes of 2 GiB and more stay positive instead of wrapping negative.
			long subchunkSize = readLE32(raf) & 0xFFFFFFFFL;

			boolean isDataChunk = false;
			boolean isFMTChunk = false;

			if (buf[0] == 'f' && buf[1] == 'm' && buf[2] == 't' && buf[3]== ' ') {
				isFMTChunk = true;
			} else if (buf[0] == 'd' && buf[1] == 'a' && buf[2] == 't' && buf[3]== 'a') {
				isDataChunk = true;
			}

			// Chunks other than fmt and data are skipped unread.
			if (! isFMTChunk && ! isDataChunk) {
				// An odd-sized chunk is followed by a pad byte.
				raf.seek(raf.getFilePointer()+subchunkSize+(subchunkSize & 1));
				continue;
			}

			if (isDataChunk) {
				if (hc.avgBytesPerSec == 0) {
					throw new GenericParsecException("Unexpected data chunk (missing fmt chunk)");
				}

				// Duration is rounded up to a whole millisecond: with 192000 bytes/s and a data
				// size of 1000000, 1000000000/192000 = 5208 remainder 64000, so 5209 ms.
				hc.durationMS = (subchunkSize*1000)/hc.avgBytesPerSec;

				if ((subchunkSize*1000)%hc.avgBytesPerSec != 0) {
					hc.durationMS++;
				}

				break;
			}

			// Sixteen bytes are needed for the fields read below, before any cbSize.
			if (subchunkSize < 16) {
				GenericParsecException pe = new GenericParsecException("Format error");
				pe.setHints("Invalid format sub chunk, size=" + subchunkSize);
				throw pe;
			}

			// Position of the start of the chunk body, so the final seek skips the whole body
			// however many fields were read.
			long chunkEnd = raf.getFilePointer();

			int audioFormat = readLE16(raf);

			// Accepts only the PCM tag 1 and the extensible tag 0xFFFE.
			if (audioFormat != 1 && audioFormat != 0xFFFE) {
				GenericParsecException pe = new GenericParsecException("Data format error");
				pe.setHints(String.format("formatTag=%d", audioFormat));
				throw pe;
			}

			hc.numChannels      = readLE16(raf);
			int samplesPerSec   = readLE32(raf);
			hc.avgBytesPerSec   = readLE32(raf);
			int blockAlignment  = readLE16(raf);
			int bitsPerSample   = readLE16(raf);

			// Only 48 kHz, 16-bit audio is accepted.
			if (samplesPerSec != 48000 || bitsPerSample != 16) {
				GenericParsecException pe = new GenericParsecException("Data format error");
				pe.setHints(String.format("samplesPerSec=%d, bitsPerSample=%d", samplesPerSec, bitsPerSample));
				throw pe;
			}

			// Block alignment must be one frame, e.g. stereo 16-bit: 2 * 2 = 4 bytes.
			if (blockAlignment != (hc.numChannels * (bitsPerSample/8))) {
				GenericParsecException pe = new GenericParsecException("Block alignment mismatch");
				pe.setHints(String.format("blockAlignment=%d, numChannels=%d, bitsPerSample=%d", blockAlignment, hc.numChannels, bitsPerSample));
				throw pe;
			}

			// E.g. 48000 * 2 channels * 2 bytes = 192000 for stereo.
			if (hc.avgBytesPerSec != (samplesPerSec * hc.numChannels * (bitsPerSample/8))) {
				GenericParsecException pe = new GenericParsecException("Average bytes per second mismatch");
				pe.setHints(String.format("avgBytesPerSec=%d, samplesPerSec=%d, numChannels=%d, bitsPerSample=%d", hc.avgBytesPerSec, samplesPerSec, hc.numChannels, bitsPerSample));
				throw pe;
			}

			int cbSize = 0;

			// For plain PCM cbSize stays 0 even if the chunk has an extension-size field; the
			// final seek skips it unread.
			if (audioFormat == 0xFFFE) {
				cbSize = readLE16(raf);
			}

			// Extensible chunks need a 22-byte extension; a cbSize of 1 to 21 is rejected below.
			if (cbSize >= 22) {
				// ## Extensible format, part 1

				int validBitsPerSample = readLE16(raf);

				// ## Channel configuration ignored

				int channelMask = readLE32(raf);

				// ## Format GUID

				int guidSection1 = readLE32(raf);
				int guidSection2 = readLE16(raf);
				int guidSection3 = readLE16(raf);

				byte[] guidSection4 = new byte[8];
				raf.readFully(guidSection4);

				// The first three fields are read little-endian and the last eight as raw bytes,
				// the usual GUID layout; a mismatch is reported in hyphenated form.
				if (guidSection1 != 0x01 || guidSection2 != 0x00 || guidSection3 != 0x10
				|| guidSection4[0] != ((byte)0x80) || guidSection4[1] != 0x00 || guidSection4[2] != 0x00
				|| guidSection4[3] != ((byte)0xAA) || guidSection4[4] != 0x00 || guidSection4[5] != 0x38
				|| guidSection4[6] != ((byte)0x9B) || guidSection4[7] != ((byte)0x71)
				) {
					GenericParsecException pe = new GenericParsecException("Extensible GUID mismatch");
					pe.setHints(String.format("%08x-%04x-%04x-%02x%02x-%02x%02x%02x%02x%02x%02x",
						guidSection1,guidSection2,guidSection3,
						guidSection4[0],guidSection4[1],guidSection4[2],guidSection4[3],
						guidSection4[4],guidSection4[5],guidSection4[6],guidSection4[7]
					));

					throw pe;
				}

				if (validBitsPerSample != 16) {
					GenericParsecException pe = new GenericParsecException("Extensible data format error");
					pe.setHints(String.format("validBitsPerSample=%d", validBitsPerSample));
					throw pe;
				}
			} else if (cbSize != 0) {
				GenericParsecException pe = new GenericParsecException("Extensible cbSize mismatch");
				pe.setHints(String.format("cbSize=%d", cbSize));
				throw pe;
			}

			// Moves past the fmt chunk body, skipping any bytes beyond the fields read.
			raf.seek(chunkEnd + subchunkSize);
		}

		return hc;
	}

	/**
	 * Returns the first jack that matches by mapping, or has no mapping and a matching name, or
	 * (if singleNamelessJack) has neither mapping nor name. Because each test needs bestMatch < 0,
	 * later jacks are never compared once one is chosen. The chosen slot is nulled so it cannot be
	 * claimed twice and is not reported as unmatched.
	 */
	private static MediaSource.Jack fetchJack(MediaSource.Jack[] jacks,
	String mapping, String jackName, boolean singleNamelessJack) {

		int bestMatch = -1;
		int score = 0;

		for (int i=0; i<jacks.length; i++) {
			if (jacks[i] == null) {
				continue;
			}

			String setupMapping = ParsecTools.trimString(jacks[i].getSetupArg("mapping"));

			String setupJackName = ParsecTools.trimString(jacks[i].jackName);

			if (bestMatch < 0 && score < 10 && setupMapping!= null && setupMapping.equals(mapping)) {
				bestMatch = i;
				score = 10;
				break;
			} else if (bestMatch < 0 && score < 5 && setupMapping == null && setupJackName != null && setupJackName.equals(jackName)) {
				bestMatch = i;
				score = 5;
			} else if (bestMatch < 0 && score < 1 && singleNamelessJack && setupMapping == null && setupJackName == null) {
				bestMatch = i;
				score = 1;
			}
		}

		if (bestMatch >= 0) {
			MediaSource.Jack jack = jacks[bestMatch];
			jacks[bestMatch] = null;
			return jack;
		} else {
			return null;
		}
	}

	/**
	 * A reused jack keeps its routing.enabled and gets the new name; only a newly added jack takes
	 * enabledByDefault. Storing the mapping lets a later checkSource run claim the same jack by
	 * mapping.
	 */
	private static MediaSource.Jack getJack(MediaSource.Trunk trunk, MediaSource.Jack[] jacks,
	String mapping, String jackName, boolean singleNamelessJack, boolean enabledByDefault) {

		MediaSource.Jack jack = fetchJack(jacks, mapping, jackName, singleNamelessJack);

		if (jack == null) {
			jack = trunk.addJack(jackName);
			jack.routing.enabled = enabledByDefault;
		} else {
			jack.jackName = jackName;
		}

		jack.putSetupArg("mapping", mapping);

		return jack;
	}

	private static void prepareAudioTrunk(MediaSource.Trunk trunk, MediaSource.Jack[] jacks, String mapping)
	throws ParsecException {
		// Plain audio allows a single nameless jack to be claimed, so one unconfigured jack
		// becomes the sound jack.
		MediaSource.Jack jack = getJack(trunk, jacks, mapping, "stdSound", true, true);
		jack.comment = null;
		jack.serviceType = 132;
	}

	/**
	 * Claims three jacks in order; nameless jacks are never claimed here, so any left over make
	 * prepareTrunk fail. A newly created EFX jack starts disabled.
	 */
	private static void prepareISPTrunk(MediaSource.Trunk trunk, MediaSource.Jack[] jacks)
	throws ParsecException {
		MediaSource.Jack jack;

		jack = getJack(trunk, jacks, "ISPT-head", "stdLaser", false, true);
		jack.comment = "Track 1-5";
		jack.serviceType = 128;

		jack = getJack(trunk, jacks, "ISPT-efx", "stdEFX", false, false);
		jack.comment = "Track 6";
		jack.serviceType = 128;

		jack = getJack(trunk, jacks, "ISPT-audio", "stdSound", false, true);
		jack.comment = "Track 7,8";
		jack.serviceType = 132;
	}

	/**
	 * The first call records the profile on the trunk; later calls fail if the stored profile
	 * differs, e.g. a trunk once prepared as "audio" cannot become "lasershow".
	 */
	static void checkTrunkProfile(MediaSource.Trunk trunk, String profile) throws ParsecException {
		String playbackProfile = trunk.getSetupArg("profile");

		if (playbackProfile == null) {
			trunk.putSetupArg("profile", profile);
		} else if (! playbackProfile.equals(profile)) {
			throw new GenericParsecException("Trunk layout (" + trunk.layout + ") playback profile mismatch (" + playbackProfile + ")");
		}
	}

	/**
	 * Sets label and duration, claims jacks for the layout, then rejects any pre-existing jack
	 * that no mapping claimed.
	 */
	private static void prepareTrunk(MediaSource.Trunk trunk, HeaderCookie hc)
	throws ParsecException {
		String trunkName = trunk.trunkName;

		if (trunkName != null) {
			trunkName = trunkName.trim();
			if (trunkName.length() == 0) {
				trunkName = null;
			}
		}

		// A blank or whitespace-only trunk name leaves the label as plain "Stream".
		trunk.label = "Stream";

		if (trunkName != null) {
			trunk.label = trunk.label + ": " + trunkName;
		}

		trunk.durationMS = hc.durationMS;

		MediaSource.Jack[] jacks = new MediaSource.Jack[trunk.jacks.size()];
		trunk.jacks.toArray(jacks);

		// Layout names are compared case-insensitively and at most one flag is true; any other
		// layout is rejected by the profile check below.
		boolean stereoFile   = trunk.layout.equalsIgnoreCase("Stereo");
		boolean surroundFile = (!stereoFile) && trunk.layout.equalsIgnoreCase("Surround");
		boolean mtFile       = (!stereoFile) && (!surroundFile) && trunk.layout.equalsIgnoreCase("Multitrack");
		boolean ispFile      = (!stereoFile) && (!surroundFile) && (!mtFile) && trunk.layout.equalsIgnoreCase("ISP-TAPE");

		if (stereoFile || surroundFile || mtFile) {
			checkTrunkProfile(trunk, "audio");
		} else if (ispFile) {
			checkTrunkProfile(trunk, "lasershow");
		} else {
			throw new GenericParsecException("Can't handle trunk layout");
		}

		// Stereo needs 2 channels, Surround 6, ISP-TAPE 8; Multitrack accepts any channel count.
		if (stereoFile && hc.numChannels == 2) {
			prepareAudioTrunk(trunk, jacks, "phonic");
		} else if (surroundFile && hc.numChannels == 6) {
			prepareAudioTrunk(trunk, jacks, "surround");
		} else if (mtFile) {
			prepareAudioTrunk(trunk, jacks, "multitrack");
		} else if (ispFile && hc.numChannels == 8) {
			prepareISPTrunk(trunk, jacks);
		} else {
			throw new GenericParsecException("File channel count mismatch: " + hc.numChannels);
		}

		// Only the first leftover jack is reported, since the exception ends the loop.
		for (int i=0; i < jacks.length; i++) {
			MediaSource.Jack jack = jacks[i];

			if (jack == null) {
				continue;
			}

			/*
			 * Any jack still left here was not claimed by one of the
			 * mappings above.
			 */

			String mapping = jack.getSetupArg("mapping");
			StringBuilder sb = new StringBuilder();
			// Jacks are numbered from 1 in the message.
			sb.append("Jack " + (i+1));

			if (jack.jackName != null) {
				sb.append(" (");
				sb.append(jack.jackName);
				sb.append(")");
			}

			if (mapping != null) {
				sb.append(", mapping ");
				sb.append(mapping);
			}

			sb.append(" assignment error (unmatched)");
			throw new GenericParsecException(sb.toString());
		}
	}

	/**
	 * Parses the header, then makes the feed hold exactly one trunk: zero trunks gets a new
	 * enabled, unnamed trunk, more than one is an error.
	 */
	private static void prepareSource(RandomAccessFile raf, MediaSource source)
	throws ParsecException {
		HeaderCookie hc = null;

		try {
			hc = readHeader(raf);
		} catch (IOException ex) {
			GenericParsecException pe = new GenericParsecException("File I/O error");
			pe.setDetails(ParsecTools.getTraceDetails(ex));
			throw pe;
		}

		if (hc == null) {
			throw new InternalParsecException("No header cookie");
		}

		int trunkCount = source.getFeed().trunks.size();

		if (trunkCount == 0) {
			source.getFeed().addTrunk(null).enabled = true;
		} else if (trunkCount != 1) {
			throw new GenericParsecException("Invalid trunk count " + trunkCount);
		}

		MediaSource.Trunk trunk = source.getFeed().trunks.get(0);

		// An unset layout is inferred from the channel count: 2 means Stereo, 8 means ISP-TAPE;
		// Surround and Multitrack must already be set.
		if (trunk.layout == null) {
			if (hc.numChannels == 2) {
				trunk.layout = "Stereo";
			} else if (hc.numChannels == 8) {
				trunk.layout = "ISP-TAPE";
			} else {
				throw new GenericParsecException("Can't handle " + hc.numChannels + " channel files");
			}
		}

		try {
			prepareTrunk(trunk, hc);
		} catch (ParsecException pe) {
			// Adds a hint naming the trunk (always number 1) and its layout, then rethrows the
			// same exception.
			String trunkName = ParsecTools.trimString(trunk.trunkName);

			StringBuilder sb = new StringBuilder();
			sb.append("Trunk ");
			sb.append(1);

			if (trunkName != null) {
				sb.append(" (");
				sb.append(trunkName);
				sb.append(")");
			}

			sb.append(", layout: ");
			sb.append(trunk.layout);

			pe.addHint(sb.toString());
			throw pe;
		}
	}

	/**
	 * The source stores the canonical file; raf is read but not closed here, so the caller keeps
	 * ownership of it.
	 */
	public static MediaSource createSource(File mediaFile, RandomAccessFile raf)
	throws ParsecException {
		File mediaFileCanonical = null;

		try {
			mediaFileCanonical = mediaFile.getCanonicalFile();
		} catch (IOException ex) {
			GenericParsecException pe = new GenericParsecException("File path error: " + mediaFile.getName());
			pe.setDetails(ParsecTools.getTraceDetails(ex));
			throw pe;
		}

		MediaSource source = new MediaSource("WAV", mediaFileCanonical);

		try {
			prepareSource(raf, source);
		} catch (ParsecException pe) {
			pe.addHint("Media file: " + mediaFile.getName());
			throw pe;
		}

		return source;
	}

	/**
	 * Opens the file read-only, delegates to the overload, and closes it in finally whether
	 * parsing succeeds or throws; close failures are ignored.
	 */
	public static MediaSource createSource(File mediaFile) throws ParsecException {
		if (mediaFile == null) {
			throw new InternalParsecException("Invalid parameter");
		}

		if (! mediaFile.exists()) {
			GenericParsecException pe = new GenericParsecException("Media file not found: " + mediaFile.getName());
			pe.setHints("Absolute path: \n" + mediaFile.getAbsolutePath());
			throw pe;
		}

		RandomAccessFile raf = null;

		try {
			try {
				raf = new RandomAccessFile(mediaFile, "r");
			} catch (Exception ex) {
				GenericParsecException pe = new GenericParsecException("Media file open error: " + mediaFile.getName());
				pe.setHints("Absolute path: \n" + mediaFile.getAbsolutePath());
				pe.setDetails(ParsecTools.getTraceDetails(ex));
				throw pe;
			}

			// The finally block still runs after this return, so the file is closed before the
			// source reaches the caller.
			return createSource(mediaFile, raf);

		} finally {
			if (raf != null) {
				try { raf.close(); } catch (Throwable ex) {}
			}
		}
	}


	/**
	 * Re-runs the same preparation on an existing source, using the path from the feed's
	 * absoluteURI; jacks already carrying a mapping from an earlier run are claimed again by it.
	 */
	public static void checkSource(MediaSource source) throws ParsecException {
		File mediaFile = new File(source.getFeed().absoluteURI.getPath());

		if (! mediaFile.exists()) {
			GenericParsecException pe = new GenericParsecException("Media file not found: " + mediaFile.getName());
			pe.setHints("Absolute path: \n" + mediaFile.getAbsolutePath());
			throw pe;
		}

		RandomAccessFile raf = null;

		try {
			try {
				raf = new RandomAccessFile(mediaFile, "r");
			} catch (Exception ex) {
				GenericParsecException pe = new GenericParsecException("Media file open error: " + mediaFile.getName());
				pe.setHints("Absolute path: \n" + mediaFile.getAbsolutePath());
				pe.setDetails(ParsecTools.getTraceDetails(ex));
				throw pe;
			}

			try {
				prepareSource(raf, source);
			} catch (ParsecException pe) {
				pe.addHint("Media file: " + mediaFile.getName());
				throw pe;
			}

		} finally {
			if (raf != null) {
				try { raf.close(); } catch (Throwable ex) {}
			}
		}
	}

}
