package http;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * The sync services' requests, sent through HttpClient with the signed-in account's token. Pull
 * requests also name the tags the run has just uploaded, so the server leaves those entries out
 * of its pages.
 */
public class SyncHttpClient {
    /** Tags lists this long or longer are not sent; the server then returns those entries too. */
    private static final int MAX_FILTER_LENGTH = 512;

    public static String get(String url, Map<String, String> params) {
        return HttpClient.get(url, params);
    }

    public static String post(String url, Map<String, String> params) {
        return HttpClient.post(url, params);
    }

    /**
     * Adds "filterTag", the comma-separated uploaded tags newer than syncTag; older tags are
     * behind the watermark already. The request is signed by HttpClient, so url and token add
     * nothing here.
     */
    public static void addSyncParams(String url, Map<String, String> params, String token,
            Set<String> syncedKeys, long syncTag) {
        if (syncedKeys == null || syncedKeys.isEmpty()) {
            return;
        }
        StringBuilder tags = new StringBuilder();
        for (Iterator<String> it = syncedKeys.iterator(); it.hasNext(); ) {
            String tag = it.next();
            try {
                if (tag == null || Long.parseLong(tag) <= syncTag) {
                    continue;
                }
            } catch (NumberFormatException e) {
                continue;
            }
            tags.append(tags.length() == 0 ? "" : ",").append(tag);
        }
        if (tags.length() > 0 && tags.length() < MAX_FILTER_LENGTH) {
            params.put("filterTag", tags.toString());
        }
    }
}
