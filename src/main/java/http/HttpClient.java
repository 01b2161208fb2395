/*
 * Sends signed, encrypted requests to the cloud APIs and returns decrypted replies. The static
 * entry points share one instance with null credentials, so credentials() asks AccountManager for
 * the signed-in account's token on every request. A client built from a token and secret uses
 * those instead. request() encrypts each parameter, signs the sorted set, sends it on the URL or
 * as a form body, and decrypts a 200 reply. initialize must run before any account lookup.
 */
package http;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Build;

import app.account.Credentials;
import app.richmedia.error.HttpStatusException;
import app.util.ByteFormatter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

/**
 * The app's client for the cloud APIs. Requests carry the signed-in account's token: every
 * parameter value is encrypted with the token's secret, the request is signed, and the reply body
 * is decrypted before it is returned. The two-argument get and post let the I/O and cipher
 * exceptions escape undeclared, as their callers expect.
 */
public class HttpClient {
    private static final String ACCOUNT_TYPE = "com.xiaomi";
    private static final String TOKEN_TYPE = "brivator";
    /**
     * Application context set by initialize; while it is still null, account() fails with
     * IOException.
     */
    private static volatile Context appContext;
    /**
     * Volatile so the double-checked locking in getInstance hands other threads a fully built
     * object.
     */
    private static volatile HttpClient instance;

    private final Credentials credentials;

    public HttpClient(String serviceToken, String secret) {
        // Joins token and secret with a comma and parses them once; this client never looks the
        // account up.
        this.credentials = Credentials.parse(serviceToken + "," + secret);
    }

    private HttpClient(Credentials credentials) {
        this.credentials = credentials;
    }

    public static void initialize(Context context) {
        appContext = context.getApplicationContext();
    }

    /** A client for the account signed in now; its token is fetched again on each call. */
    public static HttpClient getInstance() {
        if (instance == null) {
            synchronized (HttpClient.class) {
                if (instance == null) {
                    instance = new HttpClient((Credentials) null);
                }
            }
        }
        return instance;
    }

    public static String getUserAgent() {
        return "micloudsync/" + Build.VERSION.RELEASE + " (" + Build.MODEL + ")";
    }

    private static Account account() throws IOException {
        if (appContext == null) {
            throw new IOException("HttpClient not initialized");
        }
        // Only the first account of the type is used; with none, requests fail with IOException.
        Account[] accounts = AccountManager.get(appContext).getAccountsByType(ACCOUNT_TYPE);
        if (accounts.length == 0) {
            throw new IOException("no account");
        }
        return accounts[0];
    }

    private Credentials credentials() throws IOException {
        if (credentials != null) {
            return credentials;
        }
        try {
            // Blocks on AccountManager, so requests must run off the main thread; the true flag
            // lets the account manager notify the user when the token cannot be had.
            Credentials current = Credentials.parse(
                    AccountManager.get(appContext).blockingGetAuthToken(account(), TOKEN_TYPE, true));
            // A null parse result becomes an IOException, so request never works with null
            // credentials.
            if (current == null) {
                throw new IOException("no auth token");
            }
            return current;
        } catch (android.accounts.OperationCanceledException | android.accounts.AuthenticatorException e) {
            throw new IOException("auth token unavailable", e);
        }
    }

    /** The account name encrypted with the token's secret, as the file service's cookie wants it. */
    public String queryEncryptedAccountName() {
        try {
            // Any IOException, from a missing context, account or token, makes the result null
            // instead of failing.
            return ByteFormatter.encodeParam(credentials().appSecret, account().name, "UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    public static String get(String url, Map<String, String> params) {
        try {
            // Catches every Throwable and rethrows it unchanged, so runtime errors pass through as
            // well and nothing is wrapped.
            return getInstance().request("GET", url, null, params);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public static String post(String url, Map<String, String> params) {
        try {
            return getInstance().request("POST", url, null, params);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /** A GET that declares what it may throw. */
    public static String fetch(String url, Map<String, String> params)
            throws IOException, IllegalBlockSizeException, BadPaddingException {
        return getInstance().request("GET", url, null, params);
    }

    public static String get(String url, Map<String, String> headers, Map<String, String> params,
            Object unused) throws IOException, IllegalBlockSizeException, BadPaddingException {
        return getInstance().request("GET", url, headers, params);
    }

    public static String post(String url, Map<String, String> headers, Map<String, String> params,
            Object unused) throws IOException, IllegalBlockSizeException, BadPaddingException {
        return getInstance().request("POST", url, headers, params);
    }

    /**
     * Sends one request. A status other than 200 throws HttpStatusException; null parameter values
     * are left out.
     */
    public String request(String method, String url, Map<String, String> headers,
            Map<String, String> params) throws IOException, IllegalBlockSizeException, BadPaddingException {
        Credentials current = credentials();
        // The TreeMap keeps keys sorted, so the signature input and the query string list
        // parameters in the same key order.
        TreeMap<String, String> encoded = new TreeMap<String, String>();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Example: {b:"2", a:"1", c:null} keeps a and b, each value encrypted, while c is
                // dropped entirely rather than sent empty.
                if (entry.getValue() != null) {
                    encoded.put(entry.getKey(), ByteFormatter.encodeParam(current.appSecret, entry.getValue(), "UTF-8"));
                }
            }
        }
        // Signed over method, URL and encoded values; the signature is appended afterwards and is
        // not part of its own input.
        String signature = ByteFormatter.sign(method, url, encoded, current.appSecret);
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> entry : encoded.entrySet()) {
            query.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(entry.getValue(), "UTF-8")).append('&');
        }
        query.append("signature=").append(URLEncoder.encode(signature, "UTF-8"));

        boolean isGet = "GET".equals(method);
        HttpURLConnection conn = (HttpURLConnection) new URL(isGet
                ? url + (url.contains("?") ? "&" : "?") + query : url).openConnection();
        try {
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod(method);
            conn.setRequestProperty("Cookie", "serviceToken=" + current.appId);
            conn.setRequestProperty("User-Agent", getUserAgent());
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    // Caller headers are applied after Cookie and User-Agent, so a header of the
                    // same name replaces those values.
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (!isGet) {
                conn.setDoOutput(true);
                // Set after the caller headers, so for POST it overrides any Content-Type a caller
                // passed.
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(query.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = conn.getResponseCode();
            // Any status but 200 fails, including other 2xx codes such as 204.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new HttpStatusException(status, conn);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    body.write(buffer, 0, n);
                }
            }
            // The whole reply is read into memory, taken as UTF-8 text and decrypted with the same
            // secret used on the parameters.
            return ByteFormatter.decrypt(current.appSecret, body.toString("UTF-8"), "UTF-8");
        } finally {
            conn.disconnect();
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased, so a checked exception is thrown as is; the
        // RuntimeException return type lets callers write throw sneakyThrow(t) so the compiler
        // sees the path end.
        throw (T) thrown;
    }
}
