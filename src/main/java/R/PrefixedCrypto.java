/*
 * Encrypts and decrypts strings with a record cipher built from a KeyEntry, and frames ciphertext
 * as hex text of a fixed 16-byte marker followed by the cipher output. Encryption returns that hex
 * string; decryption expects it, checks and strips the marker, and decodes the plaintext with the
 * platform default charset. Padding, block-size and marker errors are wrapped in E2eeException
 * with code -400, reported to ErrorHandler, and rethrown without being declared.
 */
package R;

import app.appkey.KeyEntry;
import app.crypto.CipherFactory;
import app.crypto.HexCodec;
import app.listener.ErrorHandler;

import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

class PrefixedCrypto extends CryptoOperation<String> {
   /**
    * Decoded input must start with these exact bytes; changing them makes every earlier ciphertext
    * fail the check in stripPrefix.
    */
   private static final byte[] PREFIX = new byte[]{1, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 126};

   private byte[] prependPrefix(byte[] data) {
      byte[] prefix = PREFIX;
      // Example: 32 cipher bytes give a 48-byte result with the marker first.
      byte[] result = new byte[prefix.length + data.length];
      System.arraycopy(prefix, 0, result, 0, prefix.length);
      System.arraycopy(data, 0, result, prefix.length, data.length);
      return result;
   }

   private byte[] stripPrefix(byte[] data) throws E2eeException {
      // Input shorter than the 16-byte marker cannot hold it; exactly 16 bytes passes and leaves
      // an empty array for the cipher.
      if (data.length < PREFIX.length) {
         throw new E2eeException(-400, "encrypt data length too short");
      } else {
         byte[] prefix = Arrays.copyOfRange(data, 0, PREFIX.length);
         if (!Arrays.equals(prefix, PREFIX)) {
            throw new E2eeException(-400, "need prefix");
         } else {
            return Arrays.copyOfRange(data, PREFIX.length, data.length);
         }
      }
   }

   String crypt(String input, KeyEntry key, int operationMode) {
      try {
         // The mode is passed on unchanged; 1 and 2 are the values of Cipher.ENCRYPT_MODE and
         // Cipher.DECRYPT_MODE.
         Cipher cipher = CipherFactory.createRecordCipher(key, operationMode);
         // Only the encrypt branch uses raw; decoding it again gives back the input's
         // default-charset bytes.
         String raw = HexCodec.encode(input.getBytes());
         if (operationMode == 1) {
            byte[] encrypted = cipher.doFinal(HexCodec.decode(raw));
            return HexCodec.encode(this.prependPrefix(encrypted));
         } else {
            // Decrypt input is hex text; the marker check runs before the cipher, so unmarked data
            // fails with code -400 and never reaches doFinal.
            byte[] decrypted = this.stripPrefix(HexCodec.decode(input));
            return new String(cipher.doFinal(decrypted));
         }
      } catch (BadPaddingException | IllegalBlockSizeException e) {
         E2eeException ex = new E2eeException(-400, e);
         ErrorHandler.getInstance().handleError(ex);
         // sneakyThrow always throws, so this throw only closes the return path; the caller
         // receives the E2eeException itself, not a RuntimeException.
         throw sneakyThrow(ex);
      } catch (E2eeException e) {
         ErrorHandler.getInstance().handleError(e);
         throw sneakyThrow(e);
      }
   }

   @Override
   String process(String text, KeyEntry key, int mode) {
      return this.crypt(text, key, mode);
   }

   // Rethrows a checked exception without declaring it.
   @SuppressWarnings("unchecked")
   private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
      throw (E) thrown;
   }
}
