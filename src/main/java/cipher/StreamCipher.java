/*
 * Produces a keystream from a 256-entry permutation and two indices. The state is shared by skip
 * and processBytes, so a later call continues where the earlier one stopped; init must come first
 * to key the stream.
 */
package cipher;

import java.security.InvalidKeyException;

/**
 * The storage's RC4 stream cipher: init sets the key and rewinds the keystream, skip advances it,
 * processBytes XORs the next keystream bytes over the input.
 */
public class StreamCipher {
    /**
     * Filled with 0..255 by init; each swap keeps it a permutation.
     */
    private final int[] state = new int[256];
    private int x;
    private int y;

    public void init(byte[] key) throws InvalidKeyException {
        if (key == null || key.length == 0 || key.length > 256) {
            throw new InvalidKeyException("RC4 key must be 1 to 256 bytes");
        }
        for (int i = 0; i < 256; i++) {
            state[i] = i;
        }
        for (int i = 0, j = 0; i < 256; i++) {
            // Masking reads each key byte as 0..255, and the key repeats: with a 5-byte key, i = 7
            // uses key[2].
            j = (j + state[i] + (key[i % key.length] & 0xFF)) & 0xFF;
            swap(i, j);
        }
        // Zeroing both indices makes the same key restart the same keystream.
        x = 0;
        y = 0;
    }

    public void skip(long count) {
        for (long n = 0; n < count; n++) {
            next();
        }
    }

    public void processBytes(byte[] in, int inOff, int len, byte[] out, int outOff) {
        for (int i = 0; i < len; i++) {
            // XOR undoes itself, so the same call at the same keystream position both encrypts and
            // decrypts.
            out[outOff + i] = (byte) (in[inOff + i] ^ next());
        }
    }

    private int next() {
        x = (x + 1) & 0xFF;
        y = (y + state[x]) & 0xFF;
        swap(x, y);
        return state[(state[x] + state[y]) & 0xFF];
    }

    private void swap(int i, int j) {
        int t = state[i];
        state[i] = state[j];
        state[j] = t;
    }
}
