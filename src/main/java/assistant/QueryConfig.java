/*
 * Stores a query name, content URI and column projection given to its constructor and returns them
 * unchanged; it has no setters.
 */
package assistant;

import android.net.Uri;

public class QueryConfig {
    private String[] projection;
    private Uri uri;
    private String name;

    public QueryConfig(String queryName, Uri uri, String[] projection) {
        this.name = queryName;
        this.uri = uri;
        this.projection = projection;
    }

    public String[] getProjection() {
        return projection;
    }

    public String getName() {
        return name;
    }

    public Uri getUri() {
        return uri;
    }
}
