package http;

import android.content.Context;

/**
 * The app's shared HTTP client. initialize keeps the application context for later requests.
 */
public class HttpClient {
    private static volatile Context appContext;

    public static void initialize(Context context) {
        appContext = context.getApplicationContext();
    }
}
