/*
 * Sends an input stream as an HTTP entity that can be written more than once when the stream
 * supports mark/reset. The constructor marks the start, and getContent and writeTo reset to that
 * mark before reading. consumeContent closes the stream, and both it and writeTo make isStreaming
 * report false.
 */
package app.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.InputStreamEntity;

public class ResettableInputEntity extends InputStreamEntity {

  private final InputStream stream;
  private final long length;
  private boolean consumed = false;

  public ResettableInputEntity(InputStream instream, long length) {
    super(instream, length);
    // An unknown (negative) length uses Integer.MAX_VALUE as the read limit, and larger lengths
    // are capped there.
    instream.mark((int) Math.min(Integer.MAX_VALUE, length < 0 ? Integer.MAX_VALUE : length));
    stream = instream;
    this.length = length;

  }

  @Override
  public void consumeContent() throws IOException {
    consumed = true;
    stream.close();
  }

  @Override
  public InputStream getContent() throws IOException {
    if (stream.markSupported()) {
      stream.reset();
    }
    return super.getContent();
  }

  @Override
  public boolean isRepeatable() {
    // Claims repeatability whenever mark is supported, since every read starts from the marked
    // position.
    return super.isRepeatable() || stream.markSupported();
  }

  @Override
  public boolean isStreaming() {
    return !consumed;
  }

  @Override
  public void writeTo(OutputStream out) throws IOException {
    if (stream.markSupported()) {
      stream.reset();
    }
    if (out == null) {
      throw new IllegalArgumentException("Output stream may not be null");
    }
    InputStream instream = stream;
    byte[] tmp = new byte[8192];
    long remaining = length;
    if (length < 0) {
      // consume until EOF
      int l;
      while ((l = instream.read(tmp)) != -1) {
        out.write(tmp, 0, l);
      }
    } else {
      // consume no more than length
      int l = 0;
      // Each pass reads at most min(8192, remaining) bytes: for length 10000 it reads 8192 then
      // 1808, then stops even if more bytes follow.
      while (remaining > 0 && (l = instream.read(tmp, 0, (int)Math.min(tmp.length, remaining))) != -1) {
        out.write(tmp, 0, l);
        remaining -= l;
      }
    }
    consumed = true;
  }
}
