/* Stand-in for the cloud server: one protocol's request handler, registered by path prefix. */
package cloudstub;

import org.json.JSONObject;

/** Answers the requests under one path prefix. */
public interface Handler {

    /** Returns the whole reply envelope; the server encrypts it. */
    JSONObject handle(Request request) throws Exception;
}
