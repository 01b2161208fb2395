/*
 * Installs this module's compat implementations into the compat holders at startup.
 */
package brivator.compat.independent;

import env.RequestEnvHolder;

import brivator.compat.independent.request.BindAccountServiceCompat;
import brivator.compat.independent.request.BindAccountServiceCompatInternal;
import brivator.compat.independent.request.NetworkAvailabilityManagerCompat;
import brivator.compat.independent.request.NetworkAvailabilityManagerCompatInternal;
import brivator.compat.independent.request.RequestEnvBuilderCompat;
import brivator.compat.independent.request.RequestEnvBuilderCompatInternal;
import brivator.compat.independent.request.RequestInjectorCompactInternal;
import brivator.compat.independent.request.RequestInjectorCompat;
import brivator.compat.independent.sync.GdprUtilsCompat;
import brivator.compat.independent.sync.GdprUtilsCompatInternal;

public class BrivaTorLib {

    /**
     * Installs the compat implementations and applies the built request environment.
     */
    public static void init(){
        BindAccountServiceCompat.setBindAccountServiceImpl(new BindAccountServiceCompatInternal());
        NetworkAvailabilityManagerCompat.setNetworkAvailabilityManagerCompatImpl(new NetworkAvailabilityManagerCompatInternal());
        RequestEnvBuilderCompat.setRequestEnvBuilderCompatImpl(new RequestEnvBuilderCompatInternal());
        // The builder implementation is installed just above, so this build step uses it. With
        // RequestEnvBuilderCompatInternal that implementation's build returns null.
        RequestEnvHolder.setRequestEnv(RequestEnvBuilderCompat.build());
        RequestInjectorCompat.setRequestInjectorCompat(new RequestInjectorCompactInternal());
        GdprUtilsCompat.setGdprUtilsCompatImpl(new GdprUtilsCompatInternal());
    }
}
