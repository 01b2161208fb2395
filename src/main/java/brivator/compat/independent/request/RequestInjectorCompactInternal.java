/*
 * Request injector with no broadcast behaviour.
 */
package brivator.compat.independent.request;

import android.content.Context;

public class RequestInjectorCompactInternal implements IRequestInjectorCompat {
    @Override
    public void sendDataInTransferBroadcast(Context context, int requestType) {
        // do nothing
    }
}
