/*
 * Wraps a RandomAccessFile so that every seek, read and position check turns an IOException into a
 * TestException tagged with the caller's scope. All reads advance one shared file pointer, so
 * callers seek to a message first and then read its fields in their on-disk order. checkReserved
 * and checkOffset measure the position relative to a reference position such as a message start.
 * The verbose, locator-check and stream-check flags live here so that callers can consult them.
 */
package jalmera.idnFileCheck;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
  test environment class
  */
public class TestEnvironment {

  // constructor fields
  RandomAccessFile file;

  // variable data
  int fmtCode;
  int verCode;

  // internal parameters
  boolean verboseMode;
  boolean locatorCheckFlag;   // if true, check all locator entries
  boolean streamCheckFlag;   // if true, make stream checks

  public TestEnvironment(RandomAccessFile file, boolean verboseMode ) {
   this.file = file;
   this.verboseMode = verboseMode;
  }

  // full (all entries) checks for locators
  public void setLocatorCheck(boolean v) { locatorCheckFlag = v; }

  public boolean getLocatorCheck() { return locatorCheckFlag; }

  // checks for streams (locator times, etc)
  public void setStreamCheck(boolean v) { streamCheckFlag = v; }

  public boolean getStreamCheck() { return streamCheckFlag; }

  /**
   * Reads size bytes from the current position and stops at the first nonzero byte. The offset it
   * reports is relative to refPos: at file position 0x1010 with refPos 0x1000, the action shows
   * 0x0010.
   */
  public void checkReserved( TestScope tsOwner, long refPos, int size ) throws TestException
  {
     TestScope tsThis = new TestScope(tsOwner);

   try {
   long p = file.getFilePointer () - refPos;
     tsThis.setAction("reserved(0x%04X, %d)", p, size);
   for(int i=0; i < size; i++ ) {
     int b = file.readUnsignedByte ();
     if(b != 0) throw new TestException(tsThis, "Invalid value %02X", b);
   }
   }
   catch(IOException e) {
    throw new TestException(tsThis, e.toString());
   }
  }

  /**
   * Reads nothing and only compares positions. For example, after a 16-octet header that starts at
   * refPos, expPos 16 passes only if the pointer is at refPos+16.
   */
  public void checkOffset( TestScope tsOwner, long refPos, long expPos ) throws TestException
  {
     TestScope tsThis = new TestScope(tsOwner);

   try {
   long p = file.getFilePointer () - refPos;
     tsThis.setAction("offset check");
   if( p != expPos ) throw new TestException(tsThis, "Position mismatch, offset=0x%04X, expected=0x%04X", p, expPos);
   }
   catch(IOException e) {
    throw new TestException(tsThis, e.toString());
   }
  }

  public long getFileLength(TestScope tsOwner) throws TestException
  {
   try {
     return file.length ();
   }
   catch(IOException e) {
    throw new TestException(tsOwner, e.toString());
   }
  }

  public void seek(TestScope tsOwner, long pos) throws TestException
  {
   try {
     file.seek (pos);
   }
   catch(IOException e) {
    throw new TestException(tsOwner, e.toString());
   }
  }

  public long tell(TestScope tsOwner) throws TestException
  {
   try {
     return file.getFilePointer ();
   }
   catch(IOException e) {
    throw new TestException(tsOwner, e.toString());
   }
  }


  public int readUnsignedByte(TestScope tsOwner) throws TestException
  {
   try {
     return file.readUnsignedByte ();
   }
   catch(IOException e) {
    throw new TestException(tsOwner, e.toString());
   }
  }

  /**
   * Reads two bytes big-endian as a value from 0 to 65535. An end of file raises EOFException, an
   * IOException, so it is reported here too.
   */
  public int readUnsignedShort(TestScope tsOwner) throws TestException
  {
   try {
     return file.readUnsignedShort ();
   }
   catch(IOException e) {
    throw new TestException(tsOwner, e.toString());
   }
  }


  /**
   * The result is signed 32-bit, so callers mask it with 0xFFFFFFFFL when the field is unsigned.
   */
  public int readInt(TestScope tsOwner) throws TestException
  {
   try {
     return file.readInt ();
   }
   catch(IOException e) {
    throw new TestException(tsOwner, e.toString());
   }
  }

  public long readLong(TestScope tsOwner) throws TestException
  {
   try {
     return file.readLong ();
   }
   catch(IOException e) {
    throw new TestException(tsOwner, e.toString());
   }
  }


  /**
   * This does the same read as readLong, but the name marks file-position fields. The value is a
   * signed long and is not range-checked.
   */
  public long readFP(TestScope tsOwner) throws TestException
  {
   try {
     return file.readLong ();
   }
   catch(IOException e) {
    throw new TestException(tsOwner, e.toString());
   }
  }



  public void readFully(TestScope tsOwner, byte[] bb ) throws TestException
  {
   try {
     file.readFully (bb);
   }
   catch(IOException e) {
    throw new TestException(tsOwner, e.toString());
   }
  }


  public String readStringField( TestScope tsOwner, int fieldSize ) throws TestException
  {
   // Exactly fieldSize bytes are consumed, so the pointer always ends past the whole field. For
   // example, the bytes 'A','B',0,0 give "AB" decoded as UTF-8.
   byte[] cb = new byte[fieldSize];
   try {
     file.readFully (cb);
       // Trailing bytes at or below a space (unsigned) are dropped. A field made up only of such
       // bytes gives an empty string.
       int ci = cb.length;   // strip trailing blanks and control characters
       while ((ci > 0) && ((cb[ci - 1] & 0xFF) <= ' '))
         ci--;
     return new String(cb, 0, ci, StandardCharsets.UTF_8);
   }
   catch(IOException e) {
    throw new TestException(tsOwner, e.toString());
   }

  }


}
