/* Stand-in for the cloud server: one checked and decrypted request, and the reply envelopes. */
package cloudstub;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request after the cookie and signature checks. path is the decoded URL path, rawPath the path
 * as sent (segments still encoded), params the decrypted parameters without the signature.
 */
public record Request(String method, String path, String rawPath, Map<String, String> params,
        Map<String, List<String>> headers) {

    /** The success envelope: code 0 with the given data. */
    public static JSONObject ok(Object data) {
        try {
            return new JSONObject().put("code", 0).put("result", "ok").put("description", "")
                    .put("data", data);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An error envelope with a non-zero code. */
    public static JSONObject error(int code, String description) {
        try {
            return new JSONObject().put("code", code).put("result", "error")
                    .put("description", description);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
