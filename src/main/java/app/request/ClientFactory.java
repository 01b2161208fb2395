package app.request;

import http.HttpClient;

/**
 * Makes a client bound to one token instead of the signed-in account's.
 */
public abstract class ClientFactory {
    public static HttpClient create(String token, String secret) {
        return new HttpClient(token, secret);
    }
}
