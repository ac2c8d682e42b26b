/*
 * Value type for unit-ID bytes, with equality and hash based on content. The constructor keeps the
 * caller's array and getIDBytes returns that same array, so later changes to it alter equals and
 * hashCode. toString and parseString use the same text form: first byte, hyphen, then the rest as
 * uppercase hex.
 */
package jalmera.io.idn;

import java.util.Arrays;
import java.util.Formatter;

public class IDNUnitID {
  private byte[]    idBytes;
  
  public IDNUnitID(byte[] idBytes) {
    this.idBytes = idBytes;
  }
  
  public byte[] getIDBytes() {
    return idBytes;
  }
  
  @Override
  public int hashCode() {
    return Arrays.hashCode(idBytes);
  }
  
  @Override
  public boolean equals(Object obj) {
    if (obj instanceof IDNUnitID) {
      return Arrays.equals(((IDNUnitID)obj).idBytes, idBytes);
    }
    return false;
  }
  
  @Override
  public String toString() {
    StringBuilder     sb;
    Formatter         f;
    
    if (idBytes == null || idBytes.length == 0) {
      return "";
    }
    sb = new StringBuilder();
    f = new Formatter(sb);
    f.format("%02X", idBytes[0]);
    if (idBytes.length > 1) {
      f.format("-");
    }
    for (int i=1; i<idBytes.length; ++i) {
      f.format("%02X", idBytes[i]);
    }
    return sb.toString();
  }
  
  private static byte parseUByte(String str) {
    short   value;
    
    // parseShort accepts a sign, so the range check is what rejects inputs such as "-1".
    value = Short.parseShort(str, 16);
    if (value < 0 || value > 0xFF) {
      throw new NumberFormatException("Value out of range " + value);
    }
    return (byte)value;
  }
  
  /**
   * Requires exactly one hyphen, two digits before it and an even count after it. Any bad digit
   * gives null instead of an exception; e.g. "01-ABCD" gives {0x01, 0xAB, 0xCD}.
   */
  public static IDNUnitID parseString(String str) {
    String[]    parts;
    byte[]      data;
    int         msid2ByteCount;
    
    if (str == null) {
      return null;
    }
    parts = str.split("-");
    if (parts.length != 2) {
      return null;
    }
    if (parts[0].length() != 2) {
      return null;
    }
    if (parts[1].length() % 2 != 0) {
      return null;
    }
    msid2ByteCount = parts[1].length() / 2;
    data = new byte[1 + msid2ByteCount];
    try {
      data[0] = parseUByte(parts[0]);
      for (int i=0; i<msid2ByteCount; ++i) {
        data[1 + i] = parseUByte(parts[1].substring(i * 2, i * 2 + 2));
      }
    }
    catch (NumberFormatException e) {
      return null;
    }
    return new IDNUnitID(data);
  }
}
