package jalmera.idnFileCheck;

import jalmera.io.idn.IDNFileConstants;

import java.util.ArrayList;

public class IDNFile64Anchor
  {
   /**
    * Checks a beacon message at beaconFP. The content ID must be repeated in the next field, and
    * the stored CRC must match a CRC-16 over the payload. tsCaller is not used; errors report this
    * beacon's own scope.
    */
   void checkBeacon( TestEnvironment te, TestScope tsCaller, long beaconFP ) throws TestException
    {
     TestScope tsThis = new TestScope("Beacon FP(0x%s)", TestTools.toFPHexString(beaconFP) );
       tsThis.setAction("message header");
       te.seek(tsThis, beaconFP);
     int mLength = te.readUnsignedShort(tsThis);
     int mContentID = te.readUnsignedShort(tsThis);
       tsThis.setAction("CID copy");
     int cidCopy = te.readUnsignedShort(tsThis);
     if( mContentID != cidCopy ) throw new TestException(tsThis, "Content ID copy check failed");

     // check checksum
       tsThis.setAction("CRC");
     int beaconCRC = te.readUnsignedShort(tsThis);

       tsThis.setAction("payload data");
     // The payload is the message length minus the 8-octet header (length, content ID, CID copy,
     // CRC). For example, mLength 0x28 gives a 32-octet payload.
     if( mLength < 8 ) throw new TestException(tsThis, "Invalid message length %d", mLength);
     byte[] bb = new byte[mLength - 8];
       te.readFully(tsThis, bb);

     // The CRC covers only the payload, starting from seed 0, so header fields can't affect the
     // result.
     int calcCRC = TestTools.crc16Chunk(0, bb, 0, bb.length);

     if( beaconCRC != calcCRC ) throw new TestException(tsThis, "CRC check failed, beaconCRC=0x%04X, calcCRC=0x%04X", beaconCRC, calcCRC);

     if (te.verboseMode) {
      String bname = "Beacon";
      if (mContentID == IDNFileConstants.IDNVAL_CONTENTID_FILE_MOVIE_START) bname = "Start beacon";
      if (mContentID == IDNFileConstants.IDNVAL_CONTENTID_FILE_MOVIE_END) bname = "End beacon";
      System.out.printf("  %s at 0x%s, OK\n", bname, TestTools.toFPHexString(beaconFP));
     }
    }


   long anchorFP;  // 64-bit anchor FP (absolute)
     int anchorNum;
   String streamName;
   long nextAnchorFP;  // 64-bit next anchor FP (absolute)
   long propertiesFP;  // 64-bit properties FP (absolute)
   long editorFP;  // 64-bit editor FP (absolute)

     long durationMS;  // 32-bit, reference

   long movieFirstFP;  // 64-bit, first message FP (absolute)
   long movieLastFP;  // 64-bit, last message FP (absolute)

     long movieLength;  // 64-bit movie length
   long movieLocatorFP;   // 64-bit, 0 = no locator

   /**
    * Entries are added in the order they appear in the file, so the list index equals the
    * trackIndex passed to each File64Track.
    */
   ArrayList<File64Track> tracks = new ArrayList<>();   // track entry list (index=track entry offset/64)

   /**
     seek next channel message, starting at FP
     @return channel message FP if available, otherwise 0
     */
     long seekNextChannelMessage(TestEnvironment te, TestScope tsCaller, long scanFP) throws TestException
    {

     // This is a child scope, so setNode per message keeps the caller's path in error text.
     TestScope tsScan = new TestScope(tsCaller);

     // The scan advances by each header's length field. It ends as soon as scanFP passes
     // movieLastFP, so a channel message that starts exactly at movieLastFP is still found.
     while(true) {  // loop all normal messages

       tsScan.setNode("Message FP(0x%s)", TestTools.toFPHexString(scanFP) );

     if (scanFP > this.movieLastFP ) {  // check limit
       return 0;  // not found
           }

     tsScan.setAction("message header");
       te.seek(tsScan, scanFP);
     int mLength = te.readUnsignedShort(tsScan);
     int mContentID = te.readUnsignedShort(tsScan);   

     // The high bit of the second header word marks a channel message; other messages are skipped.
     if ((mContentID & 0x8000) != 0) {
           // The file is repositioned to the message start, so the caller reads the header again.
           te.seek(tsScan, scanFP);  // return to start of message
         return scanFP;  // found
       }

     if( mLength == 0 ) throw new TestException(tsScan, "Invalid message length %d", mLength);
     scanFP += mLength;  // go to next message

     }  // end loop all normal messages
    }



   /**
     Anchor Constructor
     @param fp Anchor FP (absolute)
     @param anchorNum Anchor sequence number
     */
   public IDNFile64Anchor( TestEnvironment te, long fp, int anchorNum ) throws TestException
    {
      anchorFP = fp;  // 64-bit file position, absolute
      this.anchorNum = anchorNum; 

   // message header

     TestScope tsThis = new TestScope("Anchor%d FP(0x%s)", anchorNum, TestTools.toFPHexString(fp) );
       tsThis.setAction("message header");
       te.seek(tsThis, fp);

     int mLength = te.readUnsignedShort(tsThis);
     int mContentID = te.readUnsignedShort(tsThis);

     // check contentID limits

     if( mContentID != IDNFileConstants.IDNVAL_CONTENTID_FILE64_ANCHOR ) throw new TestException(tsThis, "Invalid contentID 0x%04X", mContentID);

     // read stream name

       tsThis.setAction("stream name");
       // This is a fixed 20-octet field, so the file position advances by 20 whatever the string
       // length.
       streamName = te.readStringField(tsThis, 20);   // read leading fixed field

     // read next anchor FP, properties FP, editor FP

       tsThis.setAction("next anchor FP");
       nextAnchorFP = te.readFP(tsThis);
       tsThis.setAction("properties FP");
       propertiesFP = te.readFP(tsThis);
       tsThis.setAction("editor FP");
       editorFP = te.readFP(tsThis);

       // read duration

     tsThis.setAction("duration");
     // The value is read as a signed 32-bit count of milliseconds and later compared with
     // locator-derived bounds.
     durationMS = te.readInt(tsThis);  // signed 32-bit value

     tsThis.setAction(null);
       // Reserved fields must be all zero. Each call consumes its size in octets, so these calls
       // keep the read position aligned with the layout.
       te.checkReserved(tsThis, fp, 4);

       te.checkReserved(tsThis, fp, 8);

     tsThis.setAction(null);  // reserved 8-octet fields
       te.checkReserved(tsThis, fp, 8);

       te.checkReserved(tsThis, fp, 8);

       te.checkReserved(tsThis, fp, 8);

       te.checkReserved(tsThis, fp, 8);

     tsThis.setAction("movie first FP");
       movieFirstFP = te.readFP(tsThis);   // 0 = no movie view
     tsThis.setAction("movie last FP");
       movieLastFP = te.readFP(tsThis);
     tsThis.setAction("movie length");
       movieLength = te.readFP(tsThis);
     tsThis.setAction("movie locator FP");
       movieLocatorFP = te.readFP(tsThis);   // 0 = no locator

     if (te.verboseMode) {
      System.out.printf("Anchor 0x%s: %s, duration=%d.%03d sec\n", 
        TestTools.toFPHexString(fp), streamName, durationMS/1000, durationMS%1000);
     }

     // check movie view optional fields
     tsThis.setAction("movie view");
     // Without a movie view (movieFirstFP 0), the other three movie fields must also be 0.
     if (movieFirstFP == 0) {
       if (movieLastFP != 0) throw new TestException(tsThis, "No movie view but movieLastFP=0x%s", TestTools.toFPHexString(movieLastFP));
       if (movieLength != 0) throw new TestException(tsThis, "No movie view but movieLength=0x%s", TestTools.toFPHexString(movieLength));
       if (movieLocatorFP != 0) throw new TestException(tsThis, "No movie view but movieLocatorFP=0x%s", TestTools.toFPHexString(movieLocatorFP));
     }

     // duration must be set exactly when a movie view is defined
     if( (durationMS == 0) && (movieFirstFP != 0) || (durationMS != 0) && (movieFirstFP == 0)) {
      throw new TestException(tsThis, "Invalid stream duration, movieFirstFP=0x%s, StreamDurationMS=%d", TestTools.toFPHexString(movieFirstFP), durationMS);
     }

     // check current offset
       tsThis.setAction(null);
       // The header adds up to 128 octets: 4 + 20 name + 3*8 FPs + 4 duration + 4 + 8 + 4*8
       // reserved + 4*8 movie fields.
       te.checkOffset(tsThis, fp, 128);  // at start of track table
       tsThis.setAction("track table");

     // read track table
     int leftSize = mLength - 128;  // remaining size of anchor
     int trackFPoffset = 128;   // current track table entry offset within anchor
     int trackIndex = 0;   // current track entry Index

     // The track table is made of 64-octet entries filling the rest of the anchor. For example,
     // mLength 256 gives two tracks, mLength 128 gives none, and a remainder under 64 is rejected.
     while( trackFPoffset < mLength ) {  // loop for track table size
       // check track entry size
       if (trackFPoffset + 64 > mLength) throw new TestException(tsThis, "Invalid track table length: %d octets", leftSize);

       tracks.add( new File64Track(te, tsThis, fp + trackFPoffset, trackIndex) );  // create track entry

       trackFPoffset += 64;
       trackIndex += 1;
     }  // end loop for track table

     // check track entries
     byte[] serviceUsed = new byte[256];
     // A serviceID of 0 means unassigned and may repeat. IDs 1..255 may each be used by only one
     // track.
     for( int i=0, iSize=tracks.size(); i < iSize; i++ )
     {
       File64Track fte = tracks.get(i);
       if( fte.serviceID == 0 ) continue;  // unassigned
       if( fte.serviceID > 255) throw new TestException(tsThis, "Invalid track entry, index=%d, serviceID=%d", i, fte.serviceID);
       if (serviceUsed[fte.serviceID] != 0) throw new TestException(tsThis, "Duplicate serviceID, index=%d, serviceID=%d", i, fte.serviceID);
       serviceUsed[fte.serviceID] = 1;
     }

     // check end of anchor
       tsThis.setAction(null);
       // The position must now be exactly mLength past the anchor start.
       te.checkOffset(tsThis, fp, mLength); 

    }


   /**
     Anchor Stream Checks:
      1. locator table timing
      2. check stream duration (anchor)
      3. channel messages: time order and channel state (stream check only)
      */
   public void checkMovie( TestEnvironment te) throws TestException
    {
     TestScope tsThis = new TestScope("Anchor%d FP(0x%s)", anchorNum, TestTools.toFPHexString(anchorFP) );
       tsThis.setAction("first movie message");
       te.seek(tsThis, this.movieFirstFP);
     te.readUnsignedShort(tsThis);   // ignore message length
     int cid = te.readUnsignedShort(tsThis); 

     // A movie must have both a start and an end beacon, or neither.
     boolean startBeaconFlag = cid == IDNFileConstants.IDNVAL_CONTENTID_FILE_MOVIE_START;
     if( startBeaconFlag ) checkBeacon( te, tsThis, movieFirstFP );

       tsThis.setAction("last movie message");
       te.seek(tsThis, this.movieLastFP);
     int mLength = te.readUnsignedShort(tsThis);
     cid = te.readUnsignedShort(tsThis);  // end beacon?

     boolean endBeaconFlag = cid == IDNFileConstants.IDNVAL_CONTENTID_FILE_MOVIE_END;
     if( endBeaconFlag ) checkBeacon( te, tsThis, movieLastFP );

       tsThis.setAction("movie view");
     if( startBeaconFlag != endBeaconFlag ) throw new TestException(tsThis, "Recovery beacon mismatch, start=%b, end=%b", startBeaconFlag, endBeaconFlag);

     if( te.verboseMode)
      System.out.printf("  Movie, first 0x%s, last 0x%s, length %d\n", TestTools.toFPHexString(movieFirstFP), TestTools.toFPHexString(movieLastFP), movieLength);

     // check movie length
       tsThis.setAction("movie length");
     // The movie length runs from the start of the first message to the end of the last. For
     // example, first 0x1000, last 0x1800 and last length 0x20 give 0x820.
     long movieLengthVer = (movieLastFP - movieFirstFP) + mLength;
     if( movieLengthVer != movieLength ) throw new TestException(tsThis, "Movie length mismatch, expected=%d, calculated=%d", movieLength, movieLengthVer);

     // first channel message, get movieRefTime
       tsThis.setAction("first channel message");
     // This seek leaves the file at the message start, so the reads below take its header, then
     // the timestamp.
     long firstMessageFP = seekNextChannelMessage( te, tsThis, this.movieFirstFP);
     if( firstMessageFP <= 0 ) throw new TestException(tsThis, "Movie has no channel messages");

     // get movieRefTime
     te.readUnsignedShort(tsThis);   // ignore length
     te.readUnsignedShort(tsThis);   // ignore flags and cname

     // The timestamp is masked to an unsigned 32-bit microsecond value. Locator times are computed
     // relative to it, with wraparound.
     long movieRef_us = te.readInt(tsThis) & 0xFFFFFFFFL;

       tsThis.setAction(null);

     // loop for all locators
     int locatorTimeAbs = 0;   // sequence-absolute locator time (seconds)
     long prevLastFP = 0;
   long locatorFP = this.movieLocatorFP;
     int locatorNum = 1;
     while( locatorFP != 0 ) {  // loop for all movie locators
       IDNFile64Locator mloc = new IDNFile64Locator( te, tsThis, locatorFP, locatorNum, locatorTimeAbs, this, movieRef_us );

       // limit checks
       mloc.checkLimits(te, tsThis, firstMessageFP, prevLastFP);
       // full table check
       mloc.checkTable(te, tsThis);

       // Kept for the next locator's checkLimits, which uses it as the penultimate entry when that
       // locator's table has only one entry.
       prevLastFP = mloc.locatorTable[mloc.locatorTable.length - 1]; // need below

       // Each table entry covers one second, so a locator with 60 entries makes the next one start
       // at time 60.
       locatorTimeAbs += mloc.locatorTable.length;
       locatorFP = mloc.nextLocatorFP;   // next locator in sequence

       locatorNum++;
     }  // end loop for all movie locators

       tsThis.setAction(null);

     // check channel messages

     long messageFP = this.movieFirstFP;
     long prevTime = -1;  // previous timestamp, for check
     // This channel state is shared across all messages, so each checkMessage call sees the open
     // or closed state left by earlier messages.
     Channel[] chans          = new Channel[64];  //  channel state per channel index (0-63), null = closed
     
     // With the stream check (-s), every message from first to last is visited, stepping by
     // length. Only channel messages are checked for time order and channel state.
     while( te.getStreamCheck() && messageFP <= this.movieLastFP ) {
       te.seek(tsThis, messageFP);

       mLength = te.readUnsignedShort(tsThis);
       int flagCN = te.readUnsignedShort(tsThis);   // flags & cname

       // get message time for channel messages
       if( (flagCN&0x8000) != 0 ) {
         IDNChannelMessage mm = new IDNChannelMessage(te, tsThis, messageFP);
         mm.checkMessage(te, tsThis, prevTime, chans);  // message-specific checks including channel state
         prevTime = mm.timestamp & 0xFFFFFFFFL;
       }

       if( mLength == 0 ) throw new TestException(tsThis, "Invalid message length %d", mLength);
       messageFP += mLength;  // go to next message
     }

     // check for unclosed channels at end of movie

     for (int chanIdx = 0; chanIdx < 64; chanIdx++) {
       // Unclosed channels are only reported, not thrown, so checkMovie still completes.
       if( chans[chanIdx] == null ) continue;
       System.out.printf("  Channel %d not closed\n", chanIdx);
     }

    }


}
