/*
 * Sends a broadcast about data in transfer, tagged with a request type.
 */
package brivator.compat.independent.request;

import android.content.Context;

public interface IRequestInjectorCompat {
    void sendDataInTransferBroadcast(Context context, int requestType);
}
