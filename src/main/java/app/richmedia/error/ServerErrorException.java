/*
 * HttpStatusException subclass that RichMediaManager throws for an HTTP status it does not retry.
 */
package app.richmedia.error;

public class ServerErrorException extends HttpStatusException {
    public ServerErrorException(int status) {
        super(status);
    }
}
