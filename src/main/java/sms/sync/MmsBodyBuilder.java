package sms.sync;

import android.accounts.NetworkErrorException;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.richmedia.error.BodyParseException;

/**
 * Turns the parts of an MMS into the body stored on the file service and back: the body is
 * {"parts":[{column: value, ..., "data": base64}]}, with "data" for parts kept as files and
 * "text" for text parts, gzipped when asked. An audio message's body is the audio file its mx
 * extension names.
 */
public final class MmsBodyBuilder {
    /** The part columns a body carries, _id first. */
    private static final String[] PART_COLUMNS = {"_id", "seq", "ct", "name", "chset", "cd", "fn",
            "cid", "cl", "text"};

    private MmsBodyBuilder() {
    }

    private static Uri partsUri(long msgId) {
        return Uri.parse("content://mms/" + msgId + "/part");
    }

    /**
     * The message's parts as an upload body, or null when it has none. A part without text is
     * read from its file.
     */
    public static byte[] buildBody(ContentResolver resolver, long msgId, boolean gzip)
            throws IOException, NetworkErrorException, BodyParseException, JSONException {
        JSONArray parts = new JSONArray();
        Cursor c = resolver.query(partsUri(msgId), PART_COLUMNS, null, null, "seq");
        if (c == null) {
            return null;
        }
        try {
            while (c.moveToNext()) {
                JSONObject part = new JSONObject();
                for (int i = 1; i < PART_COLUMNS.length; i++) {
                    if (!c.isNull(i)) {
                        part.put(PART_COLUMNS[i], c.getString(i));
                    }
                }
                if (c.isNull(PART_COLUMNS.length - 1)) {
                    InputStream in = resolver.openInputStream(Uri.parse("content://mms/part/" + c.getLong(0)));
                    try {
                        part.put("data", Base64.encodeToString(readAll(in), Base64.NO_WRAP));
                    } finally {
                        in.close();
                    }
                }
                parts.put(part);
            }
        } finally {
            c.close();
        }
        if (parts.length() == 0) {
            return null;
        }
        byte[] body = new JSONObject().put("parts", parts).toString().getBytes(StandardCharsets.UTF_8);
        if (!gzip) {
            return body;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream zip = new GZIPOutputStream(out);
        zip.write(body);
        zip.close();
        return out.toByteArray();
    }

    /**
     * Queues one part insert per part of a downloaded body, with the part's file bytes (or null)
     * at the same position in links.
     */
    public static void addBodyOperations(List ops, List links, long msgId, byte[] body, boolean gzip)
            throws IOException, JSONException {
        byte[] json = gzip ? readAll(new GZIPInputStream(new ByteArrayInputStream(body))) : body;
        JSONArray parts = new JSONObject(new String(json, StandardCharsets.UTF_8)).getJSONArray("parts");
        for (int i = 0; i < parts.length(); i++) {
            JSONObject part = parts.getJSONObject(i);
            ContentValues values = new ContentValues();
            for (Iterator<String> keys = part.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!key.equals("data")) {
                    values.put(key, part.getString(key));
                }
            }
            ops.add(ContentProviderOperation.newInsert(partsUri(msgId)).withValues(values).build());
            links.add(part.has("data") ? Base64.decode(part.getString("data"), Base64.NO_WRAP) : null);
        }
    }

    /**
     * Applies the queued operations on the mms provider, writes each link's bytes into the part
     * its insert made, and empties both lists.
     */
    public static void applyDeleteOperations(ContentResolver resolver, List ops, List links)
            throws RemoteException, OperationApplicationException, IOException {
        ContentProviderResult[] results = resolver.applyBatch("mms", new ArrayList(ops));
        for (int i = 0; i < results.length; i++) {
            if (links.get(i) instanceof byte[] && results[i].uri != null) {
                OutputStream out = resolver.openOutputStream(results[i].uri);
                try {
                    out.write((byte[]) links.get(i));
                } finally {
                    out.close();
                }
            }
        }
        ops.clear();
        links.clear();
    }

    /** An extension type is usable when its extension names the message's file by full path. */
    public static boolean isValidMxExt(String mxExt) {
        return !TextUtils.isEmpty(mxExt) && new File(mxExt).isAbsolute();
    }

    /** The audio file of an audio message as its upload body, or null when it is missing. */
    public static byte[] buildAudioBody(ContentResolver resolver, int mxType, String mxExt)
            throws IOException {
        if (!isValidMxExt(mxExt) || !new File(mxExt).isFile()) {
            return null;
        }
        InputStream in = resolver.openInputStream(Uri.fromFile(new File(mxExt)));
        try {
            return readAll(in);
        } finally {
            in.close();
        }
    }

    /** Writes a downloaded audio body back to the file its mx extension names. */
    public static void saveAudioBody(byte[] body, int mxType, String mxExt) throws IOException {
        if (!isValidMxExt(mxExt)) {
            throw new IllegalArgumentException("no audio file for mx extension " + mxExt);
        }
        File file = new File(mxExt);
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(body);
        } finally {
            out.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
