/*
 * Produces the RequestEnv requests run in, and implementations may return null.
 */
package brivator.compat.independent.request;

public interface IRequestEnvBuilderCompat {
    RequestEnv build();
}
