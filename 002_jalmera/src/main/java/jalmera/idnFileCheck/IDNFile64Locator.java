package jalmera.idnFileCheck;

import jalmera.io.idn.IDNFileConstants;

public class IDNFile64Locator
  {

   // constructor copy fields

   long locatorFP;  // 64-bit locator FP (absolute)
     int locNum;
     int locatorTime;  // sequence-absolute locator time (seconds)
   IDNFile64Anchor anchorMsg; 
     long movieRefTime;  // from first message

     // file fields

     long nextLocatorFP;  // 64-bit next locator FP in sequence

     // variable-size locator table (mLength - sizeof header)
   long[] locatorTable;  // (8-byte) message FP

   /**
    * Reads a locator message: a 4-octet header, 4 reserved octets, the next locator FP, then a
    * table of 8-octet message FPs.
    */
   public IDNFile64Locator( TestEnvironment te, TestScope tsCaller, long fp, int locNum, int locatorTime, 
    IDNFile64Anchor anchorMsg, long movieRefTime) throws TestException
    {
      locatorFP = fp;  // 64-bit file position, absolute
      this.locNum = locNum; 
      this.locatorTime = locatorTime;
      this.anchorMsg = anchorMsg;
      this.movieRefTime = movieRefTime;

   // message header
     TestScope tsThis = new TestScope(tsCaller, "Locator%d FP(0x%s)", locNum, TestTools.toFPHexString(fp) );
       tsThis.setAction("message header");
       te.seek( tsThis, fp);
     int mLength = te.readUnsignedShort(tsThis);
     int mContentID = te.readUnsignedShort(tsThis);

     // check contentID limits

     if( mContentID != IDNFileConstants.IDNVAL_CONTENTID_FILE64_LOCATOR ) throw new TestException(tsThis, "Invalid contentID 0x%04X", mContentID);

     // read next locator FP = nextlocator field
       tsThis.setAction(null);
      te.checkReserved(tsThis, fp, 4);
       tsThis.setAction("next locator FP");
       nextLocatorFP = te.readFP(tsThis);

     // check current offset and table size
       tsThis.setAction(null);
      // The fixed part is 16 octets (4 header + 4 reserved + 8 next FP).
      te.checkOffset(tsThis, fp, 16);

       tsThis.setAction("locator table");

     // read table
     int tableSize = mLength - 16;    // remaining size of locator
     // The table must hold at least one entry and a whole number of 8-octet FPs. For example,
     // mLength 40 gives 3 entries, and mLength 44 is rejected.
     if( tableSize <= 0 ) throw new TestException(tsThis, "No table");
     if( (tableSize%8) != 0 ) throw new TestException(tsThis, "Invalid table size %d", tableSize);

     int tableEntries = tableSize/8;
     locatorTable = new long[tableEntries];

     for(int i=0; i < tableEntries; i++) {  // loop for locator size
       locatorTable[i] = te.readFP(tsThis);
     }  // end loop for locator table

       tsThis.setAction(null); 
      te.checkOffset(tsThis, fp, mLength); 
    }




   /**
     Check locator and table limits: first(message), last(time)
     */
   public void checkLimits( TestEnvironment te, TestScope tsCaller, long firstMessageFP, long prevLastFP) throws TestException
    {
     TestScope tsThis = new TestScope(tsCaller, "Locator%d FP(0x%s)", locNum, TestTools.toFPHexString(locatorFP) );
     String s1 = "";   // verbose messages
     String s2 = "";   // verbose messages

     // Locator time 0 marks the first locator in the sequence. Its first entry must be the movie's
     // first channel message.
     if( locatorTime == 0) {
       int entryIndex = 0; 
       long messageFP = locatorTable[entryIndex];  // check first entry
       TestScope tsEntry = new TestScope(tsThis, "Entry[%d] =(0x%s)", entryIndex, TestTools.toFPHexString(messageFP) );
       if( locatorTable[0] != firstMessageFP ) throw new TestException(tsEntry, "First entry not pointing to first channel message at 0x%s", TestTools.toFPHexString(firstMessageFP));
        s1 = ", first(OK)";
     }

     // check last entry only in last locator in sequence

     if( nextLocatorFP == 0 ) {

       int entryIndex = locatorTable.length-1; 
       long messageFP = locatorTable[entryIndex];  // check last entry
       TestScope tsEntry = new TestScope(tsThis, "Entry[%d] =(0x%s)", entryIndex, TestTools.toFPHexString(messageFP) );

       // If the first locator has a single entry, prevLastFP is still 0, so this comparison is
       // made against 0.
       long nextFP = prevLastFP;   // penultimate entry in previous locator
       if( locatorTable.length > 1 ) nextFP = locatorTable[locatorTable.length-2];  // penultimate entry in same locator

       if( messageFP == nextFP ) throw new TestException(tsEntry, "Last entry equals penultimate");

         tsEntry.setAction("message");   

         te.seek( tsEntry, messageFP );
       int mLength = te.readUnsignedShort(tsEntry);
       int flagCN = te.readUnsignedShort(tsEntry);
       if( (flagCN&0x8000) == 0 ) throw new TestException(tsEntry, "Last entry not a channel message");

       // Nothing after the last entry's message may be another channel message, up to movieLastFP.
       long nextFP2 = this.anchorMsg.seekNextChannelMessage( te, tsEntry, messageFP + mLength);
       if( nextFP2 > 0 ) throw new TestException(tsEntry, "Last entry's message followed by channel message at 0x%s", TestTools.toFPHexString(nextFP2));

       s2 = ", last(OK)";
     }

     if( te.verboseMode )
         System.out.printf("  Locator at 0x%s, %d entries%s%s\n",
           TestTools.toFPHexString(locatorFP), locatorTable.length, s1, s2);

    }






   /**
     check locator table entries against the timestamps of the referenced channel messages
     */
   public void checkTable( TestEnvironment te, TestScope tsCaller ) throws TestException
    {
     TestScope tsThis = new TestScope(tsCaller, "Locator%d FP(0x%s)", locNum, TestTools.toFPHexString(locatorFP) );

     // Without strict locator checking, only entries 0, n/4, n/2, 3n/4 and n-1 are checked. For
     // n=10 these are 0, 2, 5, 7 and 9.
     for(int entryIndex=0; entryIndex < locatorTable.length; entryIndex++ ) {  // loop for all table entries: [0]=first, [n]=last

      // check first, last, quartiles if not strict
      if( !te.getLocatorCheck()   // not strict check
        && (entryIndex != 0) // not first
        && (entryIndex != (locatorTable.length*1)/4)   // quarter 1
        && (entryIndex != (locatorTable.length*2)/4)   // middle
        && (entryIndex != (locatorTable.length*3)/4)   // quarter 3
        && (entryIndex != locatorTable.length - 1) ) {  // last
         continue;
        }

     long messageFP = locatorTable[entryIndex];
      TestScope tsEntry = new TestScope(tsThis, "Entry[%d] =(0x%s)", entryIndex, TestTools.toFPHexString(messageFP) );

     // Entry i of a locator starting at second T stands for second T+i of the movie.
     int entryTime = locatorTime + entryIndex;  // movie-absolute entry time (seconds)
     long entryTimestamp_us = entryTime * 1000_000L;   // entry time

     // Addition binds tighter than &, so the sum is taken modulo 2^32 to match the wrapping 32-bit
     // message timestamps.
     long stdTime_us = this.movieRefTime + entryTimestamp_us & 0xFFFFFFFFL;    // absolute entry time for channel message

       // check target message

       tsEntry.setAction("message");

       te.seek(tsEntry, messageFP);
     int mLength = te.readUnsignedShort(tsEntry);
     int mFlags = te.readUnsignedShort(tsEntry);
     if( (mFlags&0x8000) == 0 ) throw new TestException(tsEntry, "Entry not pointing to a channel message");

     long timestamp_us = te.readInt(tsThis) & 0xFFFFFFFFL;

     // process comparison
       tsEntry.setAction("timestamp");
     String diffInfo = "";

     // The masked difference cast to int gives a signed delta across the wrap. For example,
     // message 0x10 minus locator 0xFFFFFFF0 gives +32.
     int deltaTime = (int) (timestamp_us - stdTime_us & 0xFFFFFFFFL);  // zero or negative

     // Each entry must point to the latest channel message at or before its time, and the next
     // channel message must come strictly after it.
     if( deltaTime > 0 ) throw new TestException(tsEntry, "Locator time before message time, diff=%d", deltaTime);

     if( deltaTime == 0 ) {
       if( (locatorTime == 0) && (entryIndex == 0) ) diffInfo = "OK(exact, first)";
       else if( (entryIndex == locatorTable.length-1) && (nextLocatorFP == 0) ) diffInfo = "OK(exact, last)";
       else diffInfo = "OK(exact)";
     }
     else {
      // check next message: deltaCur < timedif < deltaNext
       long messageFP2 = this.anchorMsg.seekNextChannelMessage( te, tsEntry, messageFP + mLength);
       // Only the last entry of the last locator may have no following channel message.
       if( messageFP2 <= 0 ) {
         if ((entryIndex != locatorTable.length-1) || (nextLocatorFP != 0)) throw new TestException(tsEntry, "Entry has no succeeding channel message");
         diffInfo = "OK(" + deltaTime + ", last)";
       }
         else {  // next channel message found
           TestScope tsEntry2 = new TestScope(tsEntry, "Message[0x%s]", TestTools.toFPHexString(messageFP2) );
           te.readUnsignedShort(tsEntry2);   // ignore length
           te.readUnsignedShort(tsEntry2);   // ignore flags, cname
         long timestamp_us2 = te.readInt(tsThis) & 0xFFFFFFFFL;

         int deltaTimeNext = (int) (timestamp_us2 - stdTime_us & 0xFFFFFFFFL);  // usually positive
         if( deltaTimeNext < 0 ) throw new TestException(tsEntry2, "Locator time past next message time, diff=%d", deltaTimeNext);
         if( deltaTimeNext == 0 ) throw new TestException(tsEntry2, "Locator time equals next message time");
         diffInfo = "OK(" + deltaTime + "/" + deltaTimeNext + ")"; 
       }
     }   // end if-else

     if( te.verboseMode )
         System.out.printf("    %d (0x%s): %d/0x%08X, %s\n", entryIndex, TestTools.toFPHexString(messageFP), entryTime, (int) stdTime_us, diffInfo);

     // anchor duration check, data from last locator entry
     tsThis.setAction("duration");

     // The stream duration is checked once, at the last entry of the last locator.
     if((nextLocatorFP == 0) && (entryIndex == locatorTable.length-1)) {  // last entry in last locator
       // This is the message time relative to the movie start, in microseconds. deltaTime is zero
       // or negative here.
       long nextTimestamp_us = entryTimestamp_us + deltaTime;
       long minDur = nextTimestamp_us / 1000L;
       // The value is rounded up to whole milliseconds and is at least 1. For example, 4,999,750
       // us gives a minimum of 5000 ms and accepts 5000..5999.
       if( (minDur == 0) || ((nextTimestamp_us % 1000L) != 0) ) minDur += 1;  // make minimum
       long maxDur = minDur + 1000;  // make window 1000 ms (1 sec)
       if( (this.anchorMsg.durationMS < minDur) || (this.anchorMsg.durationMS >= maxDur)) {
          throw new TestException(tsThis, "Anchor stream duration check failed, minDuration=%d, maxDuration=%d", minDur, maxDur);
         }
       if( te.verboseMode )
         System.out.printf("    Stream duration check OK: %d <= %d < %d\n", minDur, this.anchorMsg.durationMS, maxDur);

     }

      }  // end loop for all table entries

    }

}
