/*
 * Signs an API request by copying its parameters into a key-ordered map, then passing the method
 * name, path, map and secret to ByteFormatter.sign.
 */
package app.request;

import app.util.ByteFormatter;

import java.util.List;
import java.util.TreeMap;

import org.apache.http.NameValuePair;

/**
 * Signs API requests the same way ByteFormatter.sign does for the HTTP client.
 */
public abstract class SignatureUtil {
    public enum Request {
        GET, POST
    }

    public static String sign(Request request, String apiPath, List<NameValuePair> params,
            String secret) {
        TreeMap<String, String> sorted = new TreeMap<String, String>();
        for (NameValuePair param : params) {
            // A repeated parameter name keeps only its last value.
            sorted.put(param.getName(), param.getValue());
        }
        return ByteFormatter.sign(request.name(), apiPath, sorted, secret);
    }
}
