/*
 * Holds a region flag that is read once at class load, plus statistics entry points with empty
 * bodies. Every call to these methods, including those queued by MiStatTracker, has no effect.
 */
package app.media;

import android.content.Context;

import miui.os.Build;

public abstract class MiStatStub {
    public static final boolean IS_CHINA_REGION = Build.checkRegion("CN");

    public static void init(Context context) {}
    public static void recordKey(String category, String key) {}
    public static void recordCount(String category, String key, int count) {}
    public static void recordAmount(String category, String key, int count) {}
    public static void recordEvent(String category, String event, String key, String value) {}
    public static void recordTime(String category, String key, long timeCost) {}
}
