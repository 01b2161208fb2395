/*
 * Throws IllegalStateException with the caller's message when called on the Android main thread;
 * any other thread passes through.
 */
package app.crypto;

import android.os.Looper;

public abstract class MainThreadGuard {
    public static void assertNotMainThread(String errorMessage) {
        if (Looper.getMainLooper().getThread().equals(Thread.currentThread())) {
            throw new IllegalStateException(errorMessage);
        }
    }
}
