package app.net;

import android.util.Log;

/**
 * Debug log of the file service's requests and replies.
 */
abstract class CallLogJsonCodec {

    static void log(String msg) {
        if (Log.isLoggable("BrivaTorFileRequest", Log.DEBUG)) {
            Log.d("BrivaTorFileRequest", msg);
        }
    }
}
