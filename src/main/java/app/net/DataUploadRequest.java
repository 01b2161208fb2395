/*
 * Holds the whole upload in a byte array and hands it out chunk by chunk. The constructor stores
 * the SHA-1 hex of the plain data as uploadId and builds the per-block SHA-1 list. readChunk
 * copies slices starting at the shared offset and advances it. computeSha1 hashes the data after
 * running it through a given cipher.
 */
package app.net;

import java.io.IOException;
import java.security.MessageDigest;

import javax.crypto.Cipher;

import app.util.ByteFormatter;

/**
 * An upload source backed by an in-memory byte array.
 */
public class DataUploadRequest extends UploadSource {
    
    private byte[] data;
    
    /**
     * Construct the source from the given data
     * @param data the data to be uploaded
     * @param type the data type
     * @param ext the data extension
     */
    public DataUploadRequest(byte[] data, String type, String ext) {
        super(type, ext);
        try {
            // Empty arrays are rejected too, and the exception passes through the catch below
            // unchanged.
            if (data == null || data.length == 0) {
                throw new IllegalArgumentException("The data to be uploaded should not be null");
            }
            this.data = data;
            uploadId = ByteFormatter.sha1Hex(this.data);
            if (uploadId == null)
                throw new IOException("Calculate file sha-1 digest error");
            else
                this.blockSha1List = ByteFormatter.computeBlockSha1List(this.data);
            
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }            
    }
    
    @Override
    byte[] readChunk(int size) {
        byte[] buf = null;
        // Returns null once the offset reaches the size. Example: with size 10, offset 8 and a
        // request for 4, the buffer is 2 bytes and the offset becomes 10.
        if (this.getOffset() < getSize()) {
            if (size < (getSize() - this.getOffset())) {
                buf = new byte[size];  
            } else {
                buf = new byte[getSize() - getOffset()];
            }
            System.arraycopy(data, getOffset(), buf, 0, buf.length);
            this.offset += buf.length;
        }
        return buf;
    }

    
    @Override
    int getSize() {
        return this.data.length;
    }

    @Override
    public String computeSha1(Cipher cipher) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA1");
            // doFinal encrypts the whole array in one call, and any failure is printed and yields
            // null.
            md.update(cipher.doFinal(data));
            return ByteFormatter.digestToString(md.digest());
        } catch(Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Rethrows the given exception unchanged without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at the call site, so checked exceptions such as the
        // IOException above escape without being declared.
        throw (T) thrown;
    }

}
