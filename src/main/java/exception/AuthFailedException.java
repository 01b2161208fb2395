package exception;

/**
 * The server refused the account's token.
 */
public class AuthFailedException extends Exception {
    public AuthFailedException() {
        super("auth failed");
    }
}
