/*
 * Maps encrypt and decrypt onto one abstract process call, passing mode 1 for encrypt and mode 2
 * for decrypt.
 */
package R;

import app.appkey.KeyEntry;

abstract class CryptoOperation<T> {
   public T decrypt(T encrypted, KeyEntry key) {
      return (T)this.process(encrypted, key, 2);
   }

   public T encrypt(T encrypted, KeyEntry key) {
      return (T)this.process(encrypted, key, 1);
   }

   abstract T process(T input, KeyEntry key, int mode);
}
