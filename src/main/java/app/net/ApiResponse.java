/*
 * Copies a server JSON reply into fields. Absent keys give code -1 and empty strings, and data is
 * read only when code is 0.
 */
package app.net;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析服务器返回的 json
 */
class ApiResponse {

    public int code;
    public String result;
    public String description;
    public String reason;
    public JSONObject data;

    private ApiResponse(){}

    public static ApiResponse parse(JSONObject json) throws JSONException{
        CallLogJsonCodec.log("The response json string is:" + json);
        ApiResponse response = new ApiResponse();
        response.code = json.optInt("code", -1);
        response.result = json.optString("result", "");
        response.description = json.optString("description", "");
        response.reason = json.optString("reason", "");
        if(response.code == 0){
            // Throws JSONException if a code-0 reply has no object under data.
            response.data = json.getJSONObject("data");
        }
        return response;
    }
}
