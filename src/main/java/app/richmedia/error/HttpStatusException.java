package app.richmedia.error;

import java.net.HttpURLConnection;

/**
 * An HTTP reply whose status ends the request. For 503 the server's Retry-After (seconds) becomes
 * retryDelayMs. code is an extra reason code set by local checks (1002 = no permission).
 */
public class HttpStatusException extends RuntimeException {
    public final int status;
    public final int code;
    public long retryDelayMs;

    public HttpStatusException(int status) {
        this(status, 0);
    }

    public HttpStatusException(int status, int code) {
        super("http status " + status + (code != 0 ? ", code " + code : ""));
        this.status = status;
        this.code = code;
    }

    public HttpStatusException(int status, HttpURLConnection conn) {
        this(status, 0);
        if (conn != null) {
            String retryAfter = conn.getHeaderField("Retry-After");
            try {
                retryDelayMs = retryAfter == null ? 0 : Long.parseLong(retryAfter.trim()) * 1000;
            } catch (NumberFormatException e) {
                retryDelayMs = 0;
            }
        }
    }

    public int getStatusCode() {
        return status;
    }

    /** Client and server errors, 400 and above. */
    public static boolean isErrorStatus(int status) {
        return status >= 400;
    }

    public static boolean shouldThrow(int status) {
        return isErrorStatus(status);
    }
}
