package app.net;

import android.text.TextUtils;

import java.util.List;

import javax.crypto.Cipher;

/**
 * An uploaded resource.
 */
public abstract class UploadSource {
    
    /** The resources type */
    protected String fileType;
    /** The resources sha1 */
    protected String uploadId;

    /** The resources extension */
    protected String ext;

    /** The block sha1 list */
    protected List blockSha1List;

    /** The hosting server where the temp file was stored */
    protected String hostingServer;

    /** The temp file ID */
    protected String tempId;

    /** The offset of the next chunk */
    protected int offset;

    /**
     * Create a new uploadable resources
     * @param type The resource type
     * @param ext The resource extension
     */
    public UploadSource(String type, String ext) {
        // Type and extension are both required, the type must be supported, and the extension may
        // be at most 5 characters, so a six-character extension is rejected.
        if (TextUtils.isEmpty(type) || TextUtils.isEmpty(ext)) {
            throw new IllegalArgumentException("The upload file parameters should not be null");
        }
        if (!FileTypes.isSupportedType(type)) {
            throw new IllegalArgumentException(String.format("The type %s is not supported", type));
        }
        if (ext.length() > 5) {
            throw new IllegalArgumentException(String.format("The ext's %s length should not exceeds %d", ext, 5));
        }
        this.fileType = type;
        this.ext = ext;
        // Both start null. Non-first chunks and mixin2 uploads need them set through setTempId and
        // setHostingServer before any request.
        this.tempId = null;
        this.hostingServer = null;
    }
    
    
    /**
     * Prepare the source to upload; does nothing by default
     */
    void prepare() {
        
    }
    
    
    /**
     * Reset hook; does nothing by default
     */
    void onReset() {
        
    }
    
    /**
     * Reset the upload source offset to zero
     */
    void resetOffset() {
        // Leaves tempId and hostingServer unchanged.
        this.offset = 0;
    }
    
    
   
    /**
     * @return the ext
     */
    public String getExt() {
        return ext;
    }


    /**
     * @return the digest
     */
    public String getUploadId() {
        return uploadId;
    }


    /**
     * @return the hostingServer
     */
    String getHostingServer() {
        return hostingServer;
    }

    /**
     * @return the offset
     */
    int getOffset() {
        return offset;
    }


    /**
     * @return the tempId
     */
    String getTempId() {
        return tempId;
    }


    /**
     * @return the type
     */
    public String getFileType() {
        return fileType;
    }


    /**
     * Set the hosting server the resource was uploaded to 
     * @param hostingServer The hostingServer to set
     */
    void setHostingServer(String hostingServer) {
        this.hostingServer = hostingServer;
    }


    /**
     * Set the temporary file ID
     * @param tempId The tempId to set
     */
    void setTempId(String tempId) {
        this.tempId = tempId;
    }


    /**
     * Read a chunk of data with the given size from the source
     * @param size The chunk size
     * @return The read chunk
     */    
    abstract byte[] readChunk(int size);

    public abstract String computeSha1(Cipher cipher);

    /**
     * @return true when it upload the first chunk, else false
     */
    boolean isFirstChunk() {
        // offset is the start of the next chunk, so this is true only before any read has advanced
        // it.
        return (offset == 0);
    }

    /**
     * @param chunkSize The chunk(referenced by offset) size
     * @return true when it uploads the final chunk, else false
     */
    boolean isFinalChunk(int chunkSize) {
        // Size 10, chunkSize 4: offset 8 gives true, offset 4 gives false, and offset 10 gives
        // false because nothing is left to read.
        return (offset < getSize() && (offset + chunkSize) >= getSize());
    }

    /**
     * @return The size of the uploaded source
     */
    abstract int getSize();

}
