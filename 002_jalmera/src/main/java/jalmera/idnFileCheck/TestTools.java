package jalmera.idnFileCheck;

import jalmera.io.idn.IDNTools;

/**
 * Static helpers of the checker.
 */
class TestTools {

  /**
   * File position as 8 hex digits (low 32 bits), the same text that IDNFile prints in its dumps.
   */
  static String toFPHexString(long fp) {
    return IDNTools.toIntHexString(fp);
  }

  /**
   * CRC-16 over data[offset..offset+length), continuing from crc. The code names no variant:
   * polynomial 0x1021, MSB first, no final XOR (CRC-16/XMODEM when seeded with 0), so chunks chain.
   */
  static int crc16Chunk(int crc, byte[] data, int offset, int length) {
    crc &= 0xFFFF;
    for (int i = offset; i < offset + length; i++) {
      crc ^= (data[i] & 0xFF) << 8;
      for (int bit = 0; bit < 8; bit++) {
        crc = ((crc & 0x8000) != 0) ? ((crc << 1) ^ 0x1021) : (crc << 1);
        crc &= 0xFFFF;
      }
    }
    return crc;
  }
}
