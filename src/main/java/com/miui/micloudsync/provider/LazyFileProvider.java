/*
 * Maps files to content URIs and back, using the roots parsed from the provider's paths file.
 * getUriForFile picks a root whose folder contains the file and encodes the rest of the path.
 * openFile looks up the first path segment in the same map and resolves the remainder against that
 * folder. roots parses the XML again on every call, so nothing is cached between requests. Only
 * read access is offered.
 */
package com.miui.micloudsync.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Shares the app's files with other apps by content URI, in the way of FileProvider: the
 * provider's meta-data "android.support.FILE_PROVIDER_PATHS" names an XML file whose
 * external-files-path entries map a name to a folder, and content://AUTHORITY/NAME/PATH reads
 * PATH in that folder. The paths file is read when a URI is built or opened, not at start.
 */
public class LazyFileProvider extends ContentProvider {
    private static final String META_DATA_FILE_PROVIDER_PATHS = "android.support.FILE_PROVIDER_PATHS";

    public static Uri getUriForFile(Context context, String authority, File file) {
        String path = file.getAbsolutePath();
        for (Map.Entry<String, File> root : roots(context, authority).entrySet()) {
            // The trailing separator stops "/x/files" from matching "/x/files2/a". A file that is
            // itself a root folder matches no root. The map is a HashMap, so if two roots contain
            // the file, which one wins is not fixed.
            String rootPath = root.getValue().getAbsolutePath() + File.separator;
            if (path.startsWith(rootPath)) {
                return new Uri.Builder().scheme("content").authority(authority)
                        .appendPath(root.getKey()).appendEncodedPath(Uri.encode(path.substring(rootPath.length()), "/"))
                        .build();
            }
        }
        // Also reached when the paths file declares no usable root.
        throw new IllegalArgumentException("Failed to find configured root that contains " + path);
    }

    /** The named folders of the authority's paths file. */
    private static Map<String, File> roots(Context context, String authority) {
        Map<String, File> roots = new HashMap<>();
        // If the authority is unknown here, info is null, and the missing meta-data error below
        // follows.
        ProviderInfo info = context.getPackageManager().resolveContentProvider(authority,
                PackageManager.GET_META_DATA);
        try (XmlResourceParser parser = info == null ? null
                : info.loadXmlMetaData(context.getPackageManager(), META_DATA_FILE_PROVIDER_PATHS)) {
            if (parser == null) {
                throw new IllegalArgumentException("Missing " + META_DATA_FILE_PROVIDER_PATHS + " meta-data");
            }
            int type;
            while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
                // Only external-files-path entries count; other tags are skipped.
                if (type == XmlPullParser.START_TAG && "external-files-path".equals(parser.getName())) {
                    File[] dirs = context.getExternalFilesDirs(null);
                    // Only the first external files folder is used, and a null entry adds no root.
                    if (dirs.length > 0 && dirs[0] != null) {
                        // A repeated name replaces the earlier entry.
                        roots.put(parser.getAttributeValue(null, "name"),
                                new File(dirs[0], parser.getAttributeValue(null, "path")));
                    }
                }
            }
        } catch (IOException | XmlPullParserException e) {
            throw new IllegalArgumentException("Failed to parse " + META_DATA_FILE_PROVIDER_PATHS + " meta-data", e);
        }
        return roots;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** Opens the file read-only; a path that leaves its root folder is refused. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // A URI with no segments, or with an unknown first segment, ends as FileNotFoundException.
        File root = uri.getPathSegments().isEmpty() ? null
                : roots(getContext(), uri.getAuthority()).get(uri.getPathSegments().get(0));
        if (root == null) {
            throw new FileNotFoundException(uri.toString());
        }
        // getPath starts with "/NAME/", so skipping the name plus two slashes leaves the relative
        // path: "/pics/sub/a.jpg" gives "sub/a.jpg".
        File file = new File(root, uri.getPath().substring(uri.getPathSegments().get(0).length() + 2));
        try {
            // Canonical paths resolve ".." and links, so "pics/../../x" lands outside the root and
            // is refused.
            if (!file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
                throw new SecurityException("Resolved path jumped beyond configured root");
            }
        } catch (IOException e) {
            throw new FileNotFoundException(uri.toString());
        }
        // mode is ignored; the file always opens read-only.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI is reported as JPEG, whatever the file holds.
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // All writes throw; the provider only serves existing files.
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }
}
