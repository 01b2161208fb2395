/*
 * Decodes data in place with a stream cipher keyed from a byte array. The cipher is keyed in the
 * constructor and rekeyed by init. skip rekeys and then advances the keystream by the offset, so
 * decoding can resume partway through the data.
 */
package app.transfer;

import java.security.InvalidKeyException;

import cipher.StreamCipher;
import stream.StreamDecoder;

public class KeyedStreamDecoder implements StreamDecoder {
  private final byte[] key;

  private final StreamCipher cipher;

  public KeyedStreamDecoder(byte[] key) throws InvalidKeyException {
    this.key = key;
    this.cipher = new StreamCipher();
    this.cipher.init(key);
  }

  @Override
  public KeyedStreamDecoder clone() {
    try {
      return new KeyedStreamDecoder(key);
    } catch (InvalidKeyException invalidKeyException) {
      return null;
    }
  }

  @Override
  public boolean isReady() {
    return true;
  }

  @Override
  public void init() {
    try {
      this.cipher.init(this.key);
    } catch (InvalidKeyException invalidKeyException) {
    }
  }

  @Override
  public void skip(long offset) {
    try {
      this.cipher.init(this.key);
      this.cipher.skip(offset);
    } catch (InvalidKeyException invalidKeyException) {
    }
  }

  @Override
  public boolean canSkip() {
    return true;
  }

  @Override
  public void decode(byte[] data, int start, int length) {
    // Input and output are the same array and start, so the data is overwritten with its decoded
    // bytes.
    this.cipher.processBytes(data, start, length, data, start);
  }
}
