/*
 * Stand-in for the cloud server: the profile card API under /mic/card/v4.1/user/, here its card
 * settings (card/setting). A setting is kept as a record of app "card", space "setting" whose id
 * is the setting's type and whose contentJson is {"value": bool}; a setting never written is off.
 */
package cloudstub;

import java.util.List;

import org.json.JSONObject;

/** Answers the card API's requests. */
public final class CardHandler implements Handler {
    private static final String SETTING = "/mic/card/v4.1/user/card/setting";
    private static final List<String> TYPES = List.of("CloudCard", "ContactSnippetVisible");

    private final RecordStore store;

    public CardHandler(RecordStore store) {
        this.store = store;
    }

    @Override
    public JSONObject handle(Request request) throws Exception {
        if (!SETTING.equals(request.path())) {
            return Request.error(PdcHandler.BAD_REQUEST, "unknown api " + request.path());
        }
        String type = request.params().get("type");
        if (!TYPES.contains(type)) {
            return Request.error(PdcHandler.BAD_REQUEST, "unknown setting " + type);
        }
        if ("POST".equals(request.method())) {
            store.write("card", "setting", new JSONObject().put("id", type).put("type", "setting")
                    .put("status", "normal").put("contentJson", new JSONObject()
                            .put("value", Boolean.parseBoolean(request.params().get("value")))));
            return Request.ok(new JSONObject());
        }
        JSONObject setting = store.get("card", "setting", type);
        boolean value = setting != null && setting.getJSONObject("contentJson").optBoolean("value");
        return Request.ok(new JSONObject().put("value", String.valueOf(value)));
    }
}
