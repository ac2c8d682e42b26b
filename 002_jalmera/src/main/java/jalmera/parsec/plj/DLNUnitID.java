/*
 * Wraps a unit identifier byte array so it can serve as a set or map key compared by content, and
 * prints it as hex.
 */
package jalmera.parsec.plj;

import java.util.Arrays;
import java.util.Formatter;

public class DLNUnitID
{
  private byte[] idBytes;

  public DLNUnitID(byte[] idBytes)
  {
    // Keeps the caller's array itself, so changing its bytes later changes hashCode and equals of
    // an ID already used as a key.
    this.idBytes = idBytes;
  }

  public byte[] getIDBytes() {
    return this.idBytes;
  }

  public int hashCode() {
    return Arrays.hashCode(this.idBytes);
  }

  public boolean equals(Object obj)
  {
    if ((obj instanceof DLNUnitID)) {
      return Arrays.equals(((DLNUnitID)obj).idBytes, this.idBytes);
    }
    return false;
  }

  /**
   * Prints the first byte, a dash, then the other bytes run together, two uppercase hex digits
   * each: {0x01, 0xAB, 0xCD} gives "01-ABCD", one byte gives "01", and null or empty gives "".
   */
  public String toString()
  {
    if ((this.idBytes == null) || (this.idBytes.length == 0)) return "";
    StringBuilder sb = new StringBuilder();
    Formatter fmt = new Formatter(sb);
    fmt.format("%02X", new Object[] { Byte.valueOf(this.idBytes[0]) });
    if (this.idBytes.length > 1) { fmt.format("-", new Object[0]);
    }
    for (int idx = 1; idx < this.idBytes.length; idx++) {
      fmt.format("%02X", new Object[] { Byte.valueOf(this.idBytes[idx]) });
    }

    return sb.toString();
  }
}
