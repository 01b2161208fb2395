/*
 * StatWriter that writes each message to the Android info log; start and stop do nothing.
 */
package stat.provider;

import android.util.Log;

class LogStatWriter extends StatWriter {
    void onStart() {
    }

    void onStop() {
    }

    void logMessage(String tag, String content) {
        Log.i(tag, content);
    }
}
