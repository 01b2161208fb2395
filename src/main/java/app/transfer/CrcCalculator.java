/*
 * Computes a CRC-32 over at most a given number of bytes from a stream. The checksum object and
 * the 8192-byte buffer are reused, and the checksum is reset on each call.
 */
package app.transfer;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

public class CrcCalculator {
  private final CRC32 crc = new CRC32();
  private final byte[] buffer = new byte[8192];

  public int computeCrc(InputStream stream, long remainingBytes) throws IOException {
    crc.reset();
    long unprocessed = remainingBytes;
    while (unprocessed > 0) {
      // Each read is capped at the bytes still owed, so the stream is never read past
      // remainingBytes; for 10000 bytes, the reads ask for 8192 and then 1808.
      int readCount = stream.read(buffer, 0, (int) Math.min(buffer.length, unprocessed));
      if (readCount < 0) {
        break;
      }
      unprocessed -= readCount;
      crc.update(buffer, 0, readCount);
    }
    return (int) crc.getValue();
  }
}
