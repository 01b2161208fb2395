/*
 * Photo subtype bound to a raw contact id, which can read that raw contact's full-size display
 * photo from the Android contacts provider. The constructor passes no bytes to Photo, so getData
 * stays null. Callers get the bytes through loadDisplayPhoto with a Context.
 */
package app.sync;

import android.content.ContentUris;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Photo of a raw contact whose display photo can be read from the contacts provider.
 */
public class ChunkCache extends Photo {
    /**
     * Raw contact row id used to build the provider URI; it is separate from the Photo id.
     */
    private long contactId;
    public ChunkCache(long id, long contactId, String type, String value, String hash) {
        super(id, type, value, null, hash);
        this.contactId = contactId;
    }

    public byte[] loadDisplayPhoto(Context context) {

        // Resolves to RawContacts/<contactId>/display_photo, the provider's directory for the raw
        // contact's large photo.
        Uri imageUri = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, contactId), ContactsContract.RawContacts.DisplayPhoto.CONTENT_DIRECTORY);
        AssetFileDescriptor fd = null;
        DataInputStream buf = null;
        ByteArrayOutputStream byteArrayOutputStream = null;

        try {
            fd = context.getContentResolver().openAssetFileDescriptor(imageUri, "r");
            // A null descriptor means no photo could be opened, and the method returns null
            // without reading.
            if (fd == null) return null;
            buf = new DataInputStream(fd.createInputStream());
            byteArrayOutputStream = new ByteArrayOutputStream();
            // Copies the stream in 1024-byte chunks until read returns -1, so a photo of any size
            // is collected whole.
            byte[] bytes = new byte[1024];
            int len;
            while ((len = buf.read(bytes)) != -1) {
                byteArrayOutputStream.write(bytes, 0, len);
            }
            return byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (buf != null) buf.close();
                if (byteArrayOutputStream != null) byteArrayOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;

    }

}
