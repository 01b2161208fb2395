package json;

import com.google.gson.Gson;

/**
 * Reads and writes objects as JSON by their field names, through Gson.
 */
public class JsonHelper {
    private final Gson gson = new Gson();

    /** The object the text describes; null for null text. */
    public <T> T fromJson(String json, Class<T> type) {
        return gson.fromJson(json, type);
    }

    public String toJson(Object object) {
        return gson.toJson(object);
    }
}
