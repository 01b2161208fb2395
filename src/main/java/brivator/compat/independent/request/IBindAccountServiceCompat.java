/*
 * Binds the given connection to an account service and reports the outcome as a boolean.
 */
package brivator.compat.independent.request;

import android.content.Context;
import android.content.ServiceConnection;

public interface IBindAccountServiceCompat {
    boolean bindAccountService(Context context, ServiceConnection connection);
}
