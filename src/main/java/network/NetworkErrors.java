package network;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * A failure the network caused, which is worth retrying after retryDelay milliseconds; isNetworkError
 * tells such I/O failures from the others.
 */
public class NetworkErrors extends Exception {
    public final long retryDelay;

    public NetworkErrors(String message, long retryDelay) {
        super(message);
        this.retryDelay = retryDelay;
    }

    /** Timeouts, refused or reset connections and unknown hosts. */
    public static boolean isNetworkError(IOException e) {
        return e instanceof InterruptedIOException || e instanceof ConnectException
                || e instanceof NoRouteToHostException || e instanceof UnknownHostException
                || e instanceof SocketException;
    }
}
