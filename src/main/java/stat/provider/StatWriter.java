package stat.provider;

/**
 * Destination of stat lines, opened by onStart and closed by onStop.
 */
abstract class StatWriter {
    abstract void onStart();

    abstract void onStop();

    abstract void logMessage(String tag, String content);
}
