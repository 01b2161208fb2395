/*
 * Stand-in for the vendor OS framework's provider client helper.
 */
package miui.cloud.content;

public class ContentProviderClient {

    /** Closes the client if there is one; a failure to close is ignored. */
    public static void releaseQuietly(android.content.ContentProviderClient client) {
        if (client == null) {
            return;
        }
        try {
            client.close();
        } catch (RuntimeException e) {
            // already released
        }
    }
}
