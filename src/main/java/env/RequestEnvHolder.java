package env;

import brivator.compat.independent.request.RequestEnv;

/**
 * Keeps the request environment BrivaTorLib.init builds.
 */
public abstract class RequestEnvHolder {
    private static volatile RequestEnv requestEnv;

    public static void setRequestEnv(RequestEnv env) {
        requestEnv = env;
    }
}
