/*
 * Resolves files under the app's external Pictures folder and shares them with another package
 * through a content URI.
 */
package app.media;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.miui.micloudsync.provider.LazyFileProvider;

import java.io.File;

public abstract class FileProviderUtils {
  public static File getPicturesFile(Context context, String append) {
    File[] pictures = context.getExternalFilesDirs(Environment.DIRECTORY_PICTURES);

    File picture = null;
    // With no external directories, the parent stays null and append is taken as a path on its
    // own.
    if (pictures.length > 0) {
      picture = pictures[0];
    }
    return new File(picture, append);
  }

  public static Uri grantFileUri(Context context, File file, String grantPkg) {
    Uri uri = LazyFileProvider.getUriForFile(context, "com.miui.micloudsync.fileprovider", file);
    // Flag value 1 grants read access to the URI.
    context.grantUriPermission(grantPkg, uri, 1);
    CloudSyncLog.logDebugFormat("FileProviderUtils", "getUriForFile(): grantPackage=%s",grantPkg);
    return uri;
  }
}
