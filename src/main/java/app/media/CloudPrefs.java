/*
 * Reads and writes string settings in one private preferences file. A missing name reads as null,
 * and writes use commit, so they are stored before setPrefValue returns.
 */
package app.media;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class CloudPrefs {

  public static String getPrefValue(Context context, String name) {
    SharedPreferences prefs = context
        .getSharedPreferences("pref_cloud_service", 0);
    return prefs.getString(name, null);
  }

  public static void setPrefValue(Context context, String name, String value) {
    SharedPreferences prefs = context
        .getSharedPreferences("pref_cloud_service", 0);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString(name, value);
    editor.commit();
  }
}
