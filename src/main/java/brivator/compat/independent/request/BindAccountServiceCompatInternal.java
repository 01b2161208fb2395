/*
 * Stub account binding: no service is bound.
 */
package brivator.compat.independent.request;

import android.content.Context;
import android.content.ServiceConnection;

public class BindAccountServiceCompatInternal implements IBindAccountServiceCompat {
    @Override
    public boolean bindAccountService(Context context, ServiceConnection connection) {
        // Always reports failure and never uses the connection.
        return false;
    }
}
