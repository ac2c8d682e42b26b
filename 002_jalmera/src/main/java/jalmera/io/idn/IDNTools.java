/*
 * Static helpers that read and write fixed-width fields in ByteBuffers, hex-dump bytes to standard
 * output, and format numbers as zero-padded hex. The read and write methods for unit IDs share one
 * layout: a length byte, the ID bytes, then zero padding up to the field size. Every field reader
 * and writer moves the buffer position by exactly the field size, so fields can be read or written
 * in sequence. All hex output goes through encodeHex.
 */
package jalmera.io.idn;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class IDNTools {
  /**
   * Masks to the low nibble, so callers can pass shifted values without masking them first; e.g.
   * 0xAB gives 11 - 10 + 'A' = 'B'.
   */
  private static char encodeHex(int b) {
    b&= 0x0F;
    if (b < 10) {
      return (char)(b + '0');
    }
    else {
      return (char)(b - 10 + 'A');
    }
  }
  
  /**
   * Always consumes count bytes, even when the text is shorter. Returns null when nothing is left.
   * Example: "AB\0C " loses the trailing space, is then cut at the zero at index 2, and gives
   * "AB".
   */
  public static String readStringField(ByteBuffer rbuf, int count) {
    byte[]    rawBytes;
    int       realLength;
    
    // Get raw field data.
    rawBytes = new byte[count];
    rbuf.get(rawBytes);
    realLength = count;
    
    // Strip trailing spaces and control characters.
    while (realLength > 0 && (rawBytes[realLength - 1] & 0xFF) <= 32) {
      --realLength;
    }
    
    // Cut at the first zero byte.
    for (int i=0; i<realLength; ++i) {
      if (rawBytes[i] == 0) {
        realLength = i;
        break;
      }
    }
    
    // If empty array turn into null.
    if (realLength == 0) {
      return null;
    }
    
    return new String(rawBytes, 0, realLength, StandardCharsets.UTF_8);
  }

  public static IDNUnitID readUnitIDField(ByteBuffer rbuf, int fixedSize) {
    // At least one byte is needed for the length prefix.
    if (fixedSize < 1) {
      throw new IllegalArgumentException("Invalid field size " + fixedSize);
    }
    int   compactSize = rbuf.get() & 0xFF;
    // fixedSize becomes the payload capacity. On a larger length it returns null after consuming
    // the whole field, so the fields after it are still read from their own offsets.
    if (compactSize > --fixedSize) {
      rbuf.position(rbuf.position() + fixedSize);
      return null;
    }
    // A length byte of zero gives an ID with an empty array, not null.
    byte[]      msidnBytes = new byte[compactSize];
    for (int i=0; i<compactSize; ++i) {
      msidnBytes[i] = rbuf.get();
    }
    for (int i=compactSize; i<fixedSize; ++i) {
      /* Skip the padding bytes of the fixed-size field. */
      rbuf.get();
    }
    return new IDNUnitID(msidnBytes);
  }

  /**
   * Writes exactly length bytes: value is cut if longer and zero-filled if shorter. A null value
   * gives all zeros.
   */
  public static void writeByteField(ByteBuffer wbuf, byte[] value, int length) {
    if (value != null) {
      for (int i = 0, count = value.length; i < count; ++i) {
        if (length <= 0) {
          break;
        }
        wbuf.put(value[i]);
        --length;
      }
    }
    while (length > 0) {
      wbuf.put((byte) 0);
      --length;
    }
  }

  public static void writeStringField(ByteBuffer wbuf, String value, int length) {
    byte[]    rawBytes = null;
    
    // Drops the last char until the UTF-8 form is strictly shorter than length, so at least one
    // zero byte always follows the text; e.g. "ABCD" with length 4 becomes "ABC" plus one zero.
    for (;;) {
      if (value != null) {
        rawBytes = value.getBytes(StandardCharsets.UTF_8);
      }
      if (rawBytes == null || rawBytes.length < length) {
        break;
      }
      rawBytes = null;
      value = value.substring(0, value.length() - 1);
    }
    
    writeByteField(wbuf, rawBytes, length);
  }

  /**
   * Counterpart of readUnitIDField. A null ID writes all zeros, which the reader takes as an empty
   * ID.
   */
  public static void writeUnitIDField(ByteBuffer wbuf, IDNUnitID id, int length) {
    byte[]    rawBytes = id != null ? id.getIDBytes() : null;

    // Requires length >= ID length + 2 (length byte plus at least one padding byte); e.g. a 3-byte
    // ID needs a field of at least 5.
    if (rawBytes != null && length <= rawBytes.length + 1) {
      throw new IllegalArgumentException("UnitID too long " + rawBytes.length);
    }
    if (rawBytes == null) {
      while (length > 0) {
        wbuf.put((byte) 0);
        --length;
      }
    }
    else {
      wbuf.put((byte) rawBytes.length);
      --length;
      writeByteField(wbuf, rawBytes, length);
    }
  }

  /**
   * Prints 16 bytes per row: a 4-digit offset counted from zero, hex pairs with an extra gap after
   * the 8th, then text with '.' for bytes outside 32..127.
   */
  public static void dump(byte[] data, int offset, int len) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < len; ++i) {
      if (i % 16 == 0) {
        System.out.print(encodeHex(i >> 12));
        System.out.print(encodeHex(i >> 8));
        System.out.print(encodeHex(i >> 4));
        System.out.print(encodeHex(i));
        System.out.print("  ");
      }
      int b = data[(offset + i)] & 0xFF;
      if ((b < 32) || (b >= 128)) {
        sb.append('.');
      } else {
        sb.append((char) b);
      }
      System.out.print(encodeHex(b >> 4));
      System.out.print(encodeHex(b));
      System.out.print(" ");
      if (((i + 1) % 8 == 0) && ((i + 1) % 16 != 0)) {
        System.out.print("  ");
      }
      if ((i + 1) % 16 == 0) {
        System.out.println("   " + sb);
        sb.setLength(0);
      } else if (i + 1 == len) {
        // Pads a short last row so its text column lines up. pc is the number of missing bytes, at
        // 3 chars each. The mid-row gap is added only when the row stopped before its 8th byte;
        // e.g. a 5-byte row has pc = 11, so it gets 2 + 33 spaces.
        int pc = 15 - i % 16;
        if (pc > 8) {
          System.out.print("  ");
        }
        for (int j = 0; j < pc; ++j) {
          System.out.print("   ");
        }
        System.out.println("   " + sb);
        sb.setLength(0);
      }
    }
  }

  /**
   * Same format for the bytes from position to limit. Absolute get is used, so the buffer's
   * position does not change.
   */
  public static void dump(ByteBuffer data) {
    int offset = data.position();
    int len = data.limit() - offset;
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < len; ++i) {
      if (i % 16 == 0) {
        System.out.print(encodeHex(i >> 12));
        System.out.print(encodeHex(i >> 8));
        System.out.print(encodeHex(i >> 4));
        System.out.print(encodeHex(i));
        System.out.print("  ");
      }
      int b = data.get(offset + i) & 0xFF;
      if ((b < 32) || (b >= 128)) {
        sb.append('.');
      } else {
        sb.append((char) b);
      }
      System.out.print(encodeHex(b >> 4));
      System.out.print(encodeHex(b));
      System.out.print(" ");
      if (((i + 1) % 8 == 0) && ((i + 1) % 16 != 0)) {
        System.out.print("  ");
      }
      if ((i + 1) % 16 == 0) {
        System.out.println("   " + sb);
        sb.setLength(0);
      } else if (i + 1 == len) {
        int pc = 15 - i % 16;
        if (pc > 8) {
          System.out.print("  ");
        }
        for (int j = 0; j < pc; ++j) {
          System.out.print("   ");
        }
        System.out.println("   " + sb);
        sb.setLength(0);
      }
    }
  }

  /**
   * Gives 16 digits, most significant first. The byte cast keeps the low nibble that encodeHex
   * uses, so negatives print as two's complement; e.g. -1 gives sixteen F's.
   */
  public static String toLongHexString(long value) {
    StringBuilder sb = new StringBuilder();
    sb.append(encodeHex((byte) (value >> 60)));
    sb.append(encodeHex((byte) (value >> 56)));
    sb.append(encodeHex((byte) (value >> 52)));
    sb.append(encodeHex((byte) (value >> 48)));
    sb.append(encodeHex((byte) (value >> 44)));
    sb.append(encodeHex((byte) (value >> 40)));
    sb.append(encodeHex((byte) (value >> 36)));
    sb.append(encodeHex((byte) (value >> 32)));
    sb.append(encodeHex((byte) (value >> 28)));
    sb.append(encodeHex((byte) (value >> 24)));
    sb.append(encodeHex((byte) (value >> 20)));
    sb.append(encodeHex((byte) (value >> 16)));
    sb.append(encodeHex((byte) (value >> 12)));
    sb.append(encodeHex((byte) (value >> 8)));
    sb.append(encodeHex((byte) (value >> 4)));
    sb.append(encodeHex((byte) (value >> 0)));
    return sb.toString();
  }

  /**
   * Takes only the low 32 bits; e.g. 0x1000000FFL gives "000000FF".
   */
  public static String toIntHexString(long value) {
    StringBuilder sb = new StringBuilder();
    sb.append(encodeHex((byte) (value >> 28)));
    sb.append(encodeHex((byte) (value >> 24)));
    sb.append(encodeHex((byte) (value >> 20)));
    sb.append(encodeHex((byte) (value >> 16)));
    sb.append(encodeHex((byte) (value >> 12)));
    sb.append(encodeHex((byte) (value >> 8)));
    sb.append(encodeHex((byte) (value >> 4)));
    sb.append(encodeHex((byte) (value >> 0)));
    return sb.toString();
  }
  
  /**
   * Takes the low 16 bits as 4 digits.
   */
  public static String toShortHexString(long value) {
    StringBuilder sb = new StringBuilder();
    sb.append(encodeHex((byte) (value >> 12)));
    sb.append(encodeHex((byte) (value >> 8)));
    sb.append(encodeHex((byte) (value >> 4)));
    sb.append(encodeHex((byte) (value >> 0)));
    return sb.toString();
  }

  /**
   * Takes the low 8 bits as 2 digits.
   */
  public static String toByteHexString(long value) {
    StringBuilder sb = new StringBuilder();
    sb.append(encodeHex((byte) (value >> 4)));
    sb.append(encodeHex((byte) (value >> 0)));
    return sb.toString();
  }
}
