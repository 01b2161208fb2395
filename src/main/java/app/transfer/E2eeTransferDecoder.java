/*
 * Decrypts transferred data in place with a CTR-mode cipher built from key and IV strings and a
 * mode. init builds the cipher from the base IV. skip rebuilds it from an IV derived from the
 * offset, so decoding can start mid-stream. If building the cipher fails, the error is reported
 * and logged, and the previous cipher stays assigned.
 */
package app.transfer;

import android.util.Log;

import javax.crypto.Cipher;

import app.crypto.CipherFactory;
import app.crypto.HexCodec;
import R.E2eeException;
import app.listener.ErrorHandler;
import stream.StreamDecoder;

public class E2eeTransferDecoder implements StreamDecoder {
  private final String key;
  private final String iv;
  private final int mode;
  /**
   * Null until init or skip succeeds, so one of them must run before decode.
   */
  private Cipher cipher;

  public E2eeTransferDecoder(String key, String iv, int mode) {
    this.key = key;
    this.iv = iv;
    this.mode = mode;
  }

  @Override
  public StreamDecoder clone() {
    return new E2eeTransferDecoder(key, iv, mode);
  }

  @Override
  public boolean isReady() {
    return true;
  }

  @Override
  public void init() {
    try {
      cipher = CipherFactory.createCtrCipher(key, iv, mode);
    } catch (E2eeException e) {
      ErrorHandler.getInstance().handleError(e);
      Log.e("E2EETransferDecoder", "init cipher failed. " + e.getMessage());
    }
  }

  @Override
  public void skip(long offset) {
    // the cipher is recreated with an IV derived from the offset
    String newIv = HexCodec.addToEncoded(offset, iv);
    try {
      cipher = CipherFactory.createCtrCipher(key, newIv, mode);
    } catch (E2eeException e) {
      ErrorHandler.getInstance().handleError(e);
      Log.e("E2EETransferDecoder", "skip cipher failed. " + e.getMessage());
    }
  }

  @Override
  public boolean canSkip() {
    return true;
  }

  @Override
  public void decode(byte[] data, int offset, int length) {
    // The output of update is copied back over the input at the same offset, replacing the
    // ciphertext with its decoded form.
    byte[] result = cipher.update(data, offset, length);
    System.arraycopy(result, 0, data, offset, result.length);
  }
}
