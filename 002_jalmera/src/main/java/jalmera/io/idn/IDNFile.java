/*
 * Opens, creates and checks a random-access file made of a fixed 128-byte header followed by
 * length-prefixed messages. open() either validates an existing header or writes a fresh one.
 * Every other method reads through the same RandomAccessFile, so open() must succeed first and
 * close() ends its use. Messages are read into one reusable buffer and parsed as anchor or locator
 * messages by their content ID. checkStructure() follows the anchor chain that starts at header
 * offset 96 and prints each anchor and its tracks; for an anchor with a movie, dumpMovie() adds a
 * consistency report from the movie bounds and its locator chain.
 */
package jalmera.io.idn;

import jalmera.io.idn.messages.IDNFile64AnchorMessage;
import jalmera.io.idn.messages.IDNFile64LocatorMessage;
import jalmera.io.idn.messages.IDNFileAnchorMessage;
import jalmera.io.idn.messages.IDNFileLocatorMessage;
import jalmera.io.idn.messages.IDNMessage;
import jalmera.io.idn.structs.IDNFileTrackEntryStruct;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TimeZone;

public class IDNFile
{
  private String                filename;
  /**
   * Null until open() succeeds and again after close().
   */
  private RandomAccessFile      file;
  /**
   * Scratch space shared by all getMessageAt() calls; 65536 bytes covers the largest value a
   * 16-bit unsigned length can hold (65535).
   */
  private ByteBuffer            msgByteBuffer;


  private String toFPHexString(long fp)
  {
    return IDNTools.toIntHexString(fp);
  }

  /**
   * Writes the header at the current position, which is offset 0 because open() only calls this on
   * an empty file. Layout: 'IDN:', 60 title spaces, two 26 bytes at 64, format and version 1 at
   * 66, four zero bytes, creation milliseconds at 72, four zero longs (the one at 96 later holds
   * the first anchor), and 16 zero bytes; 4+60+2+2+4+8+32+16 = 128.
   */
  private void createFormatHeader()
  throws
    IOException,
    IDNException
  {
    file.write('I');
    file.write('D');
    file.write('N');
    file.write(':');

    for (int i = 0; i < 12; i++) file.write(' ');
    for (int i = 0; i < 16; i++) file.write(' ');
    for (int i = 0; i < 16; i++) file.write(' ');
    for (int i = 0; i < 16; i++) file.write(' ');

    // Delimiter
    file.write(26);
    file.write(26);

    // Format and version
    file.write(1);
    file.write(1);

    for (int i = 0; i < 4; i++) file.write(0);

    file.writeLong(System.currentTimeMillis());

    file.writeLong(0);

    file.writeLong(0);

    file.writeLong(0);

    file.writeLong(0);

    for (int i = 0; i < 16; i++) file.write(0);
  }

  /**
   * Rejects a file shorter than the header, or one whose signature at 0, delimiters at 64 or
   * format and version bytes at 66 differ from what createFormatHeader() writes; the title and
   * time fields are not checked.
   */
  private void checkFormatHeader()
  throws
    IOException,
    IDNException
  {
    int sig0, sig1, sig2, sig3;
    int delim0, delim1;
    int fileFormat, verFormat;

    if (file.length() < 128)
    {
      String msg = String.format("Invalid file length: %d",file.length());
      throw new IOException(msg);
    }

    file.seek(0);
    sig0 = file.readUnsignedByte();
    sig1 = file.readUnsignedByte();
    sig2 = file.readUnsignedByte();
    sig3 = file.readUnsignedByte();

    if ((sig0 != 'I') || (sig1 != 'D') || (sig2 != 'N') || (sig3 != ':'))
    {
      String msg = String.format(
        "Invalid signature: %02X %02X %02X %02X",
        sig0,sig1,sig2,sig3);
      throw new IOException(msg);
    }

    file.seek(64);
    delim0 = file.readUnsignedByte();
    delim1 = file.readUnsignedByte();

    if (   (delim0 != 26)
        || (delim1 != 26))
    {
      String msg = String.format(
        "Invalid delimiter: %02X %02X",
        delim0,delim1);
      throw new IOException(msg);
    }

    fileFormat = file.readUnsignedByte();
    verFormat  = file.readUnsignedByte();

    if (   (fileFormat != 1)
        || (verFormat  != 1))
    {
      String msg = String.format(
        "File format/version mismatch: %02X %02X",
        fileFormat,verFormat);
      throw new IOException(msg);
    }
  }

  /**
   * Walks message headers from fromFP, stepping by each message's length, and returns the first
   * position whose content ID has bit 0x8000 set. That message counts as a channel message, and
   * the file pointer is left on its start so the caller can read it next. Returns 0 once the walk
   * passes toFP; 0 cannot be a message position because the header occupies it. A message starting
   * exactly at toFP is still examined.
   */
  private long seekNextChannelMessage(
    long fromFP,
    long toFP)
  throws
    IOException,
    IDNException
  {
    while (fromFP <= toFP)
    {
      file.seek(fromFP);
      int length = file.readUnsignedShort();
      int contentID = file.readUnsignedShort();
      if ((contentID & 0x8000) != 0)
      {
        file.seek(fromFP);
        return fromFP;
      }
      // A zero length would never advance fromFP, so it is reported as an error instead of looping
      // forever.
      if (length == 0) throw new IDNException("Invalid message length at 0x"+toFPHexString(fromFP));
      fromFP += (long)length;
    }

    return 0;
  }

  /**
   * Prints a check of one movie: whether its first and last messages are start and end beacons,
   * and whether the anchor's length equals the span from the first message to the end of the last.
   * It also checks that the locator chain begins at the first channel message and ends at the last
   * one.
   */
  private void dumpMovie(IDNFileAnchorMessage anchor)
  throws
    IOException,
    IDNException
  {
    long  movieFirstFP = anchor.getMovieFirstFP();
    long  movieLastFP  = anchor.getMovieLastFP();
    long  movieLength  = anchor.getMovieLength();
    long  locatorFP;
    int   length32;

    long movieFrameBase = -1;
    int movieFrameIndex = 0;

    long  firstChannelFP;    

    String  beaconStatus = "no beacons";

    boolean hasStartBeacon = false;
    boolean hasStopBeacon  = false;

    file.seek(movieFirstFP);
    file.readUnsignedShort();
    // The first short is the message length and is skipped; only the content ID decides whether a
    // beacon is present.
    hasStartBeacon = ((file.readUnsignedShort())==IDNFileConstants.IDNVAL_CONTENTID_FILE_MOVIE_START);

    file.seek(movieLastFP);
    length32 = file.readUnsignedShort();
    hasStopBeacon = ((file.readUnsignedShort())==IDNFileConstants.IDNVAL_CONTENTID_FILE_MOVIE_END);
    // Both beacons give 'has beacons', exactly one gives 'beacon mismatch', and neither keeps 'no
    // beacons'.
    if (hasStartBeacon && hasStopBeacon)
    {
      beaconStatus = "has beacons";
    } else if (hasStartBeacon != hasStopBeacon)
    {
      beaconStatus = "beacon mismatch";
    }

    String movieLengthCheck = " ** Invalid";
    // The span includes the last message itself: first 0x1000 and last 0x1800, with a 0x20-byte
    // last message, gives 0x820, so the anchor must report 2080.
    if ((movieLastFP-movieFirstFP+length32)==movieLength) movieLengthCheck = " - OK";
    System.out.printf(
      "  Movie first 0x%s, last 0x%s, length %d%s, %s\n",
      toFPHexString(movieFirstFP),toFPHexString(movieLastFP),movieLength,movieLengthCheck,
      beaconStatus);

    // Also leaves the file pointer on that channel message, which the header and timecode reads
    // below depend on.
    firstChannelFP = seekNextChannelMessage(movieFirstFP,movieLastFP);
    if (firstChannelFP <= 0) throw new IDNException("Movie has no channel message");

    // Channel message header
    file.readUnsignedShort();
    file.readUnsignedShort();

    // Channel message timecode
    movieFrameBase = file.readInt()&0xFFFFFFFFL;

    // Locators form a chain that ends at a zero next position, and each table must hold at least
    // one entry.
    locatorFP = anchor.getMovieLocatorFP();
    boolean isFirstLocator = true;
    while (locatorFP != 0)
    {
      IDNFileLocatorMessage   locator = getLocatorMessageAt(locatorFP);
      long[]                  table;

      if (((table=locator.getLocatorTable())==null) || (table.length == 0))
      {
        throw new IDNException("Empty locator table");
      }

      long nextLocatorFP = locator.getNextLocatorFP();
      boolean isLastLocator = (nextLocatorFP==0);

      String firstNote = "";
      String lastNote  = "";
      if (isFirstLocator)
      {
        // The first entry of the first locator must be exactly the channel message found by
        // scanning from the movie start.
        if (table[0]!=firstChannelFP)
        {
          throw new IDNException("First locator entry (0x"+toFPHexString(table[0])+") invalid: Not pointing to first channel message (0x"+toFPHexString(firstChannelFP)+")");
        }

        firstNote = ", first(OK)";
      }

      // For the last locator, the final entry must be a channel message, and scanning from just
      // past it up to the movie's last message must find no further channel message.
      if (isLastLocator)
      {
        long lastChannelFP = table[table.length-1];

        file.seek(lastChannelFP);
        length32 = file.readUnsignedShort();
        int contentID = file.readUnsignedShort();

        if ((contentID&0x8000)==0)
        {
          throw new IDNException("Last locator entry (0x"+toFPHexString(lastChannelFP)+") invalid: Not a channel message");
        }

        if (seekNextChannelMessage(lastChannelFP+length32,movieLastFP)>0)
        {
          throw new IDNException("Last locator entry followed by channel message");
        }

        lastNote = ", last(OK)";
      }

      System.out.printf(
        "  Locator at 0x%s, %d entries%s%s\n",
        toFPHexString(locatorFP),table.length,firstNote,lastNote);

      for (int i = 0; (i < 10) && (i < table.length); i++)
      {
        long  entryFrameBase;
        int   entryFrameIndex;

        entryFrameIndex = movieFrameIndex+i;
        entryFrameBase = movieFrameBase+((long)entryFrameIndex*1000000L);
        entryFrameBase = entryFrameBase&0xFFFFFFFFL;

        String entryNote = "";
      }

      movieFrameIndex += table.length;
      isFirstLocator = false;
      locatorFP = nextLocatorFP;
    }
  }

  /**
   * Prints the anchor's name, its duration and each track's service ID, type, flags and name. The
   * movie is checked only when the anchor gives a nonzero first movie position.
   */
  private void dumpAnchor(
    long              anchorFP,
    IDNFileAnchorMessage  anchor)
  throws
    IOException,
    IDNException
  {
    System.out.printf("Anchor 0x%s: %s, duration=%d ms\n",toFPHexString(anchorFP),anchor.getStreamName(),anchor.getDurationMS());

    Iterator<IDNFileTrackEntryStruct> trackIter = anchor.trackIterator();
    while (trackIter.hasNext())
    {
      IDNFileTrackEntryStruct track = trackIter.next();

      System.out.printf(
        "  ServiceID %3d, type 0x%02X, flags 0x%02X, %s\n",
        track.getServiceID(),
        track.getServiceType(),
        track.getFlags(),
        track.getTrackName());
    }

    if (anchor.getMovieFirstFP() != 0) dumpMovie(anchor);
  }

  
  /**
   * Only stores the name and allocates the read buffer; no file is touched until open().
   */
  public IDNFile(String filename)
  {
    this.filename = filename;
    msgByteBuffer = ByteBuffer.allocate(65536);
  }
  
  public String getName()
  {
    return filename;
  }

  /**
   * Accepts only the four RandomAccessFile modes. A non-empty file must carry a valid header; an
   * empty one gets a new header unless it was opened read-only. With a writable mode
   * RandomAccessFile creates a missing file empty, so that file receives a header too.
   */
  public void open(String mode)
  throws
    IOException,
    IDNException
  {
    if ((filename == null) || (filename.length()==0))
    {
      String msg = String.format("Invalid filename <%s>",filename);
      throw new IOException(msg);
    }

    if ((mode == null) ||
        (   (!mode.equals("r"))
         && (!mode.equals("rw"))
         && (!mode.equals("rws"))
         && (!mode.equals("rwd"))))      
    {
      String msg = String.format("Invalid mode <%s>",mode);
      throw new IOException(msg);
    }

    try
    {
      file = new RandomAccessFile(filename,mode);
 
      if (file.length() > 0)
      {
        checkFormatHeader();
      } else
      {
        if (mode.equals("r")) throw new IOException("Read on empty file");
        createFormatHeader();
      }
    } catch (Throwable e)
    {
      // On any failure the handle is closed and cleared so the object returns to the closed state,
      // and the original exception propagates.
      if (file != null)
      {
        try {file.close();}
        catch (Exception ee) {}
      }
      file = null;
      throw e;
    }
  }

  public void close()
  throws
    IOException
  {
    if (file != null) file.close();
    file = null;
  }

  /**
   * Reads the 16-bit length and the content ID, then rereads from fp so the buffer holds the whole
   * message, including those four header bytes, with its limit set to the length. Only the two
   * 64-bit anchor and locator IDs are parsed; any other ID throws. The buffer's bytes are replaced
   * on every call.
   */
  public IDNMessage getMessageAt(long fp)
  throws
    IOException,
    IDNException
  {
    int length32, contentID;

    file.seek(fp);

    length32 = file.readUnsignedShort();
    contentID = file.readUnsignedShort();

    file.seek(fp);
    msgByteBuffer.clear();
    file.read(msgByteBuffer.array(),msgByteBuffer.arrayOffset(),length32);
    msgByteBuffer.limit(length32);
    
    IDNMessage msg = null;
    if (contentID == IDNFileConstants.IDNVAL_CONTENTID_FILE64_ANCHOR)
    {
      msg = new IDNFile64AnchorMessage();
    } else if (contentID == IDNFileConstants.IDNVAL_CONTENTID_FILE64_LOCATOR)
    {
      msg = new IDNFile64LocatorMessage();
    } else
    {
      String errMsg = String.format("Unsupported contentID 0x%04X",contentID);
      throw new IDNException(errMsg);
    }

    msg.readFrom(msgByteBuffer);

    return  msg;
  }

  /**
   * Position 0 ends a chain and yields null; a message there of any other kind throws.
   */
  public IDNFileAnchorMessage getAnchorMessageAt(long fp)
  throws
    IOException,
    IDNException
  {
    IDNMessage msg;

    if (fp == 0) return null;

    msg = getMessageAt(fp);
    if (msg instanceof IDNFileAnchorMessage)
    {
      return (IDNFileAnchorMessage)msg;
    }

    String errMsg = String.format(
      "Content error fp=0x%s: Expected Anchor, got %s",
      toFPHexString(fp),msg);
    throw new IDNException(errMsg);
  }

  /**
   * The header long at offset 96 holds the first anchor position; createFormatHeader() writes 0
   * there, so a new file returns null.
   */
  public IDNFileAnchorMessage getFirstAnchorMessage()
  throws
    IOException,
    IDNException
  {
    long  fp;

    file.seek(96);
    fp = file.readLong();
    if (fp == 0) return null;

    return getAnchorMessageAt(fp);
  }

  /**
   * Position 0 ends a chain and yields null; a message there that is not a locator throws.
   */
  public IDNFileLocatorMessage getLocatorMessageAt(long fp)
  throws
    IOException,
    IDNException
  {
    IDNMessage msg;

    if (fp == 0) return null;

    msg = getMessageAt(fp);
    if (msg instanceof IDNFileLocatorMessage)
    {
      return (IDNFileLocatorMessage)msg;
    }

    String errMsg = String.format(
      "Content error fp=0x%s: Expected Locator, got %s",
      toFPHexString(fp),msg);
    throw new IDNException(errMsg);
  }

  /**
   * Prints the title, format, version and creation time from the header, then reports every anchor
   * in the chain.
   */
  public void checkStructure()
  throws
    IOException,
    IDNException
  {
    // Retrieve title
    file.seek(4);
    byte[] byteTitle = new byte[60];
    file.readFully(byteTitle);
    // Trailing bytes of 32 or less are dropped, which strips the space padding from
    // createFormatHeader(); an all-padding title becomes an empty string.
    int n = byteTitle.length;
    while ((n > 0) && ((byteTitle[n-1] & 0xFF)<=32)) n--;
    String fileTitle = new String(byteTitle,0,n,StandardCharsets.UTF_8);
    System.out.printf("Title: %s\n",fileTitle);

    // Retrieve format and version
    file.seek(66);
    int formatFormat  = file.readUnsignedByte();
    int formatVersion = file.readUnsignedByte();

    // Retrieve creation time
    file.seek(72);
    long creationTime = file.readLong();
    // The millisecond value from offset 72 is shown in UTC, so the output does not depend on the
    // local time zone.
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    String creationTimeString = dateFormat.format(new Date(creationTime));
    System.out.printf("Creation(UTC): %s, format %d, version %d\n",creationTimeString,formatFormat,formatVersion);

    // Enumerate anchors
    file.seek(96);
    long anchorFP = file.readLong();
    // Records each anchor position visited; reaching one twice means the next pointers loop, which
    // would otherwise make this walk endless.
    HashSet<Long> anchorFPs = new HashSet<Long>();
    while (anchorFP != 0)
    {
      if (!anchorFPs.add(anchorFP)) throw new IDNException("Cyclic anchor list at 0x"+toFPHexString(anchorFP));
      IDNFileAnchorMessage anchor = getAnchorMessageAt(anchorFP);
      dumpAnchor(anchorFP,anchor);
      anchorFP = anchor.getNextAnchorFP();
    }    
  }
  
};
