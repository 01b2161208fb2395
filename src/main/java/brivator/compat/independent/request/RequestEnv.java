package brivator.compat.independent.request;

/**
 * The environment requests are made in, as the installed builder describes it.
 */
public class RequestEnv {
}
