/*
 * Robolectric tests of the file-service client. Uploads and downloads go through RichMediaManager
 * against the host's file store, with and without end-to-end encryption. One test drives
 * UploadChunkRequest against a stub connection to check how a single resent chunk is encrypted.
 * host is stopped after every test.
 */
package app.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;


import app.appkey.AppKeyInfo;
import app.crypto.CipherFactory;
import app.crypto.HexCodec;

import com.miui.micloudsync.start.Host;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.Cipher;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Chunked upload, download and the chunk ciphers of the file service client. */
@RunWith(RobolectricTestRunner.class)
public class RichMediaManagerTest {
    /**
     * 4 MiB, so CHUNK + 3 = 4,194,307 bytes: one full piece of this size plus a 3-byte tail.
     */
    private static final int CHUNK = 4 * 1024 * 1024;
    private Host host;

    @After
    public void tearDown() {
        if (host != null) {
            host.stop();
        }
    }

    private RichMediaManager boot(String input, boolean e2ee) throws Exception {
        host = new Host(new JSONObject(input));
        return new RichMediaManager(host.app, host.account, e2ee);
    }

    private static byte[] bytes(int size) {
        byte[] data = new byte[size];
        // Seeding Random with the size makes the data repeatable: the same size always yields the
        // same bytes.
        new Random(size).nextBytes(data);
        return data;
    }

    @Test
    public void fileOverOneChunkGoesUpInPiecesAndComesBackWhole() throws Exception {
        RichMediaManager manager = boot("{}", false);
        byte[] data = bytes(CHUNK + 3);

        UploadResult first = host.offMain(() -> manager.upload(new DataUploadRequest(data, "ico", ".jpg")));
        assertArrayEquals(data, host.server.files().get(first.fileId));
        // The digest check finds the stored file, so no chunk goes up again.
        UploadResult again = host.offMain(() -> manager.upload(new DataUploadRequest(data, "ico", ".jpg")));
        assertEquals(first.fileId, again.fileId);
        assertEquals(1, host.server.files().toJson().length());

        assertArrayEquals(data, host.offMain(() -> manager.download(first.fileId, "ico")));
    }

    @Test
    public void e2eeChunksContinueOneCipherStream() throws Exception {
        RichMediaManager manager = boot("{e2ee:true}", true);
        byte[] data = bytes(CHUNK + 3);

        // The server checks the SHA-1 of the joined chunks against encryptInfo's encryptedSha1.
        UploadResult result = host.offMain(() -> manager.upload(new DataUploadRequest(data, "mms", ".gz")));
        assertNotNull(result);
        // The stored bytes differ from the plaintext, so the chunks were encrypted before they
        // went up.
        assertFalse(Arrays.equals(data, host.server.files().get(result.fileId)));
    }

    @Test
    public void resentChunkIsEncryptedAtItsOwnOffset() throws Exception {
        // The request classes read the server host once; the host must pick it first.
        boot("{}", false);
        // 40 bytes read 16 at a time give chunks at offsets 0, 16 and 32, the last only 8 bytes
        // long.
        byte[] data = bytes(40);
        DataUploadRequest source = new DataUploadRequest(data, "mms", ".gz");
        CipherKeyInfo keyInfo = new CipherKeyInfo(source, new AppKeyInfo(1, 1, null, HexCodec.randomKey(), null));
        // One CTR cipher over all 40 bytes gives the reference ciphertext that each chunk must
        // match.
        Cipher whole = CipherFactory.createCtrCipher(keyInfo.recordKey, keyInfo.recordIv, Cipher.ENCRYPT_MODE);
        byte[] expected = whole.doFinal(data);
        // Two updates move the shared cipher stream to offset 32, as if the chunks at 0 and 16 had
        // been sent.
        keyInfo.getCipher().update(source.readChunk(16));
        keyInfo.getCipher().update(source.readChunk(16));

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Resends the chunk at offset 16 through a connection whose output is captured in body;
        // connect and disconnect do nothing, so no network is used.
        new UploadChunkRequest(source, false, 16, 16, null, keyInfo, null).prepareConnection(
                new HttpURLConnection(new URL("http://localhost/")) {
                    @Override
                    public OutputStream getOutputStream() {
                        return body;
                    }

                    @Override
                    public void connect() {
                    }

                    @Override
                    public void disconnect() {
                    }

                    @Override
                    public boolean usingProxy() {
                        return false;
                    }
                });
        byte[] sent = body.toByteArray();
        // The chunk bytes begin after the first blank line, which ends the part headers.
        int start = indexOf(sent, "\r\n\r\n".getBytes()) + 4;
        // The resent chunk must equal ciphertext bytes 16 to 31. The shared stream must still
        // stand at 32, so its next update yields bytes 32 to 39.
        assertArrayEquals(Arrays.copyOfRange(expected, 16, 32), Arrays.copyOfRange(sent, start, start + 16));
        assertArrayEquals(Arrays.copyOfRange(expected, 32, 40), keyInfo.getCipher().update(source.readChunk(16)));
    }

    /**
     * Returns the first offset where part occurs, comparing a window of part.length bytes at each
     * offset from 0 upward.
     */
    private static int indexOf(byte[] data, byte[] part) {
        for (int i = 0; ; i++) {
            if (Arrays.equals(data, i, i + part.length, part, 0, part.length)) {
                return i;
            }
        }
    }
}
