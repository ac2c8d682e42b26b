/*
 * Builds small IDN files byte by byte in a heap buffer, writes them into a JUnit temporary
 * directory and runs the checker's command-line main on them with System.out captured, then
 * asserts on the report text. idnFile lays out header, track, movie messages, end beacon and
 * locator first, and fills in the anchor's offsets last, once they are known. Most tests corrupt
 * one field of a valid file and expect the report to name it, some only under the -l or -s flag.
 */
package jalmera;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the checker's main on small IDN files laid out as the checker reads them: a 128-byte
 * header, one anchor with one track at 0x80, a movie between two beacons (zero payload, CRC 0)
 * and one locator with an entry per second.
 */
class IDNFileCheckerTest {

  /**
   * The anchor sits right after the 128-byte header at 0x80, and its 0xC0 bytes end exactly at
   * MOVIE: 0x80 + 0xC0 = 0x140.
   */
  static final int ANCHOR = 0x80, MOVIE = 0x140;

  /**
   * JUnit makes a fresh directory per test; check() still names each file by nanoTime, since one
   * test may check several files.
   */
  @TempDir
  Path dir;

  /** A movie of channel messages at the given times (ms after the first), the first at t0 µs. */
  static ByteBuffer idnFile(String title, long t0, int... timesMs) {
    // 4096 bytes caps the whole file, and ByteBuffer writes big-endian; too many messages end in a
    // BufferOverflowException.
    ByteBuffer b = ByteBuffer.allocate(4096);
    b.put("IDN:".getBytes(StandardCharsets.US_ASCII));
    // The title is padded with spaces to 60 UTF-8 bytes, so "Café" takes 5 bytes plus 55 spaces; a
    // title over 60 bytes makes the fill below throw, since its start would pass its end.
    byte[] t = Arrays.copyOf(title.getBytes(StandardCharsets.UTF_8), 60);
    Arrays.fill(t, title.getBytes(StandardCharsets.UTF_8).length, 60, (byte) ' ');
    // 4 + 60 + 4 single bytes bring the position to 68, where the absolute header writes begin.
    b.put(t).put((byte) 0x1A).put((byte) 0x1A).put((byte) 1).put((byte) 1);
    b.putInt(68, 0).putLong(72, 1600000000000L).putLong(96, ANCHOR);
    // track 0: service 1, laser projector
    b.position(ANCHOR + 128);
    // The track record starts 128 bytes into the anchor, at 0x100, and ends at 0x10B, well before
    // MOVIE.
    b.put((byte) 1).put((byte) 0x80).put((byte) 0).put((byte) 0).put("Laser 1".getBytes());
    // movie: start beacon, messages (first opens channel 0, last closes it), end beacon
    b.position(MOVIE);
    // Each length field counts the bytes written plus the bytes skipped after them: 8 + 16 = 0x18
    // here, so the first message starts at MOVIE + 24 = 0x158. The skipped bytes stay zero.
    b.putShort((short) 0x18).putShort((short) 0x3815).putShort((short) 0x3815).putShort((short) 0);
    b.position(b.position() + 16);
    // Holds each message's file position for the locator entries.
    long[] fp = new long[timesMs.length];
    for (int i = 0; i < timesMs.length; i++) {
      fp[i] = b.position();
      // The time is in µs, narrowed to int, so a t0 of 0x90000000 gives negative values.
      int ts = (int) (t0 + timesMs[i] * 1000L);
      // First 8 + 8 + 8 = 0x18 bytes, last 12 + 8 = 0x14, others 8 + 8 = 0x10; with one time only
      // this first branch runs.
      if (i == 0) {
        b.putShort((short) 0x18).putShort((short) 0xC001).putInt(ts);
        b.put((byte) 1).put((byte) 0x01).put((byte) 1).put((byte) 1).putInt(0x11223344);
      } else if (i == timesMs.length - 1) {
        b.putShort((short) 0x14).putShort((short) 0xC001).putInt(ts).putInt(0x00020000);
      } else {
        b.putShort((short) 0x10).putShort((short) 0x8001).putInt(ts);
      }
      b.position(b.position() + 8);
    }
    // The end beacon's offset, stored at ANCHOR + 104.
    int last = b.position();
    b.putShort((short) 0x18).putShort((short) 0x3817).putShort((short) 0x3817).putShort((short) 0);
    b.position(b.position() + 16);
    // locator: entry i is the last message before the first one later than second i
    int tLast = timesMs[timesMs.length - 1];
    // One entry per second from 0 through the last time rounded up: tLast 2400 gives 3 + 1 = 4
    // entries, and 9500 gives 11.
    int n = (tLast + 999) / 1000 + 1, locator = b.position();
    // The length is 16 header bytes plus 8 per entry, 104 for 11 entries.
    b.putShort((short) (16 + 8 * n)).putShort((short) 0x3884).putInt(0).putLong(0);
    for (int s = 0; s < n; s++) {
      // For times 0, 500, 1200 and s = 1, j moves on to 1 because 500 <= 1000 and stops at 1200,
      // so the entry holds fp[1].
      int j = 0;
      while (j + 1 < timesMs.length && timesMs[j + 1] <= s * 1000) j++;
      b.putLong(fp[j]);
    }
    // The file length; the limit set from it decides how many bytes check() writes.
    int end = b.position();
    b.putShort(ANCHOR, (short) 0xC0).putShort(ANCHOR + 2, (short) 0x3880);
    b.put(ANCHOR + 4, "Stream A".getBytes());
    // The field is kept at least 1 even when the only message is at time 0.
    b.putInt(ANCHOR + 48, Math.max(1, tLast));
    // The size runs from MOVIE through the end beacon: for 0, 500, 1200, last is 0x158 + 60 =
    // 0x194, so 0x194 - 0x140 + 0x18 = 108 = 24 + 60 + 24.
    b.putLong(ANCHOR + 96, MOVIE).putLong(ANCHOR + 104, last)
        .putLong(ANCHOR + 112, last - MOVIE + 0x18).putLong(ANCHOR + 120, locator);
    // Tests then patch with absolute puts, which ignore the position.
    return b.limit(end).position(0);
  }

  /**
   * t0 is 1,000,000 µs, so the first message is stamped 1 s.
   */
  static ByteBuffer idnFile(int... timesMs) {
    return idnFile("Test file", 1000000, timesMs);
  }

  String check(ByteBuffer content, String... flags) throws IOException {
    File f = dir.resolve("test" + System.nanoTime() + ".idn").toFile();
    // array() works because allocate gives a heap buffer; bytes past the limit are left out.
    Files.write(f.toPath(), Arrays.copyOf(content.array(), content.limit()));
    String[] args = Arrays.copyOf(flags, flags.length + 1);
    args[flags.length] = f.getPath();
    return run(args);
  }

  /**
   * System.out is restored in finally even when main throws; autoflush gets all printed text into
   * the buffer.
   */
  static String run(String... args) {
    PrintStream out = System.out;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    System.setOut(new PrintStream(bytes, true, StandardCharsets.UTF_8));
    try {
      IDNFileChecker.main(args);
    } finally {
      System.setOut(out);
    }
    return bytes.toString(StandardCharsets.UTF_8);
  }

  static void assertContains(String text, String part) {
    // The message supplier is evaluated only on failure and shows the whole report.
    assertTrue(text.contains(part), () -> "expected '" + part + "' in:\n" + text);
  }

  /**
   * count times 500 ms apart from 0: 20 gives 0 to 9500.
   */
  static int[] every500ms(int count) {
    int[] t = new int[count];
    for (int i = 0; i < count; i++) t[i] = 500 * i;
    return t;
  }

  @Test
  void validFilePassesWithEveryCheck() throws IOException {
    String out = check(idnFile("Café", 1000000, 0, 500, 1200, 1700, 2000, 2400), "-l", "-s", "-v");
    assertContains(out, "Title: Café\n");
    assertContains(out, "Channel 0 close");
    assertContains(out, "IDN-File integrity check passed");
  }

  @Test
  void wrongBeaconCrcFails() throws IOException {
    ByteBuffer f = idnFile(0, 500, 1200);
    // The start beacon's CRC field, zero as built; 1 no longer matches the zero payload.
    f.putShort(MOVIE + 6, (short) 1);
    assertContains(check(f), "{Beacon FP(0x00000140), payload data} CRC check failed, beaconCRC=0x0001, calcCRC=0x0000");
  }

  @Test
  void badUnsampledLocatorEntryFailsOnlyWithLocatorCheck() throws IOException {
    // 20 messages, 11 entries: without -l only entries 0, 2, 5, 8 and 10 are timed
    ByteBuffer f = idnFile(every500ms(20));
    // The locator is the last thing written, so its 11 entries are the final 88 bytes.
    int entries = f.limit() - 11 * 8;
    // 0x158 is the first message and 0x170 = 0x158 + 24 the second, at 500 ms; that gap is the
    // -500000 µs in the report.
    f.putLong(entries + 8, f.getLong(entries));   // second 1 points at the message of second 0
    assertContains(check(f), "IDN-File integrity check passed");
    assertContains(check(f, "-l"), "Entry[1] =(0x00000158), Message[0x00000170]} Locator time past next message time, diff=-500000");
  }

  @Test
  void decreasingTimestampFailsOnlyWithStreamCheck() throws IOException {
    // 1400 after 1500 is the only drop.
    int[] times = {0, 500, 1000, 1500, 1400, 2000};
    assertContains(check(idnFile(times)), "IDN-File integrity check passed");
    assertContains(check(idnFile(times), "-s"), "Timestamp decrementing");
    // timestamps at or above 0x80000000 are compared too
    assertContains(check(idnFile("Test file", 0x90000000L, times), "-s"), "Timestamp decrementing");
  }

  @Test
  void badLengthsAndCyclicAnchorsAreReportedInsteadOfHangingOrCrashing() {
    // The body runs on another thread and is stopped after 20 s, so a checker that loops fails the
    // test instead of hanging it.
    assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
      ByteBuffer f = idnFile(0, 500, 1200);
      // Length 4 is shorter than the 8 bytes written before any payload.
      f.putShort(MOVIE, (short) 4);
      assertContains(check(f), "Invalid message length 4");
      f = idnFile(0, 500, 1200);
      // A locator length of 8 leaves less than its 16 header bytes.
      f.putShort((int) f.getLong(ANCHOR + 120), (short) 8);
      assertContains(check(f), "No table");
      // a zero-length message where the movie starts, and no beacons
      f = idnFile(0, 500, 1200);
      f.putShort(MOVIE, (short) 0).putShort(MOVIE + 2, (short) 0x3800);
      // The end beacon's type field, at its offset + 2.
      f.putShort((int) f.getLong(ANCHOR + 104) + 2, (short) 0x3800);
      assertContains(check(f), "Invalid message length 0");
      f = idnFile(0, 500, 1200);
      // The field at ANCHOR + 24 now points at the anchor itself; "FP 128" is ANCHOR in decimal.
      f.putLong(ANCHOR + 24, ANCHOR);
      assertContains(check(f), "Cyclic anchor list at FP 128");
    });
  }

  @Test
  void noFileGivesUsage() {
    // A flag without a file name.
    assertContains(run("-v"), "USAGE: java IDNFileChecker { Options } filename");
  }
}
