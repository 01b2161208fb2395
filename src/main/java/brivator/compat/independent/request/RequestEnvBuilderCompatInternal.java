/*
 * Request environment builder that supplies no environment.
 */
package brivator.compat.independent.request;

public class RequestEnvBuilderCompatInternal implements IRequestEnvBuilderCompat {
    @Override
    public RequestEnv build() {
        return null;
    }
}
