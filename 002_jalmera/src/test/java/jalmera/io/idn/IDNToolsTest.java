/*
 * Checks that reading a fixed-width string field keeps a multi-byte character at the end of its
 * text.
 */
package jalmera.io.idn;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class IDNToolsTest {
  @Test
  void stringFieldKeepsTrailingNonAsciiCharacter() {
    // "Café" is 5 UTF-8 bytes, zero-padded to 12.
    byte[] field = Arrays.copyOf("Café".getBytes(StandardCharsets.UTF_8), 12);
    assertEquals("Café", IDNTools.readStringField(ByteBuffer.wrap(field), 12));
  }
}
