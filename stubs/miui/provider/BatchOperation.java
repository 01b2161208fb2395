/*
 * Stand-in for the vendor OS framework's BatchOperation: collects ContentProviderOperations for
 * one authority and applies them in one batch.
 */
package miui.provider;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;

public class BatchOperation {
    private final ContentResolver resolver;
    private final String authority;
    private final ArrayList<ContentProviderOperation> operations = new ArrayList<>();

    public BatchOperation(ContentResolver resolver, String authority) {
        this.resolver = resolver;
        this.authority = authority;
    }

    public void add(ContentProviderOperation operation) {
        operations.add(operation);
    }

    public int size() {
        return operations.size();
    }

    /**
     * Applies the collected operations and clears them. Returns the uri of the first result, or
     * null when there was nothing to apply or the batch failed.
     */
    public Uri execute() {
        if (operations.isEmpty()) {
            return null;
        }
        try {
            ContentProviderResult[] results = resolver.applyBatch(authority, operations);
            return results.length > 0 ? results[0].uri : null;
        } catch (Exception e) {
            Log.e("BatchOperation", "applyBatch failed", e);
            return null;
        } finally {
            operations.clear();
        }
    }

    public ContentResolver getContentResolver() {
        return resolver;
    }
}
