/*
 * Stand-in for the cloud server: the profile card API under /mic/card/v4.1/user/. Its state is
 * kept as records: the card settings (card/setting, id = the setting's type, {"value": bool}, off
 * until written), the other users' cards (card/users, id = user id, content = the card with its
 * phoneNumbers), the card requests and cards this user sent (card/request, card/send, id = the
 * number), the recommendation state (card/recommend "init") and the card photos (card/photo, id
 * = file id, the photo as the record's file). The messages and relations the app downloads are
 * the record engine's cloudcard/message and cloudcard/relation; a request message's id is the
 * requester's user id, and so is the id of the relation accepting it makes.
 */
package cloudstub;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Answers the card API's requests. */
public final class CardHandler implements Handler {
    /** The envelope code for a card call while this user's card is not open. */
    public static final int NOT_OPENED = 32100;

    private static final String PREFIX = "/mic/card/v4.1/user/";
    private static final List<String> TYPES = List.of("CloudCard", "ContactSnippetVisible");

    private final RecordStore store;

    public CardHandler(RecordStore store) {
        this.store = store;
    }

    @Override
    public JSONObject handle(Request request) throws Exception {
        String api = request.method() + " " + request.path().substring(PREFIX.length());
        Map<String, String> params = request.params();
        synchronized (store) {
            switch (api) {
                case "GET card/setting":
                case "POST card/setting":
                    return setting(request.method(), params.get("type"), params.get("value"));
                case "GET card/others":
                    return Request.ok(new JSONObject().put("hasCard", String.valueOf(
                            userOf(params.get("phoneNumber")) != null)));
                case "POST card/request":
                    return toNumbers("request", new JSONArray().put(new JSONObject()
                            .put("phoneNumber", params.get("phoneNumber"))));
                case "POST card/request/batch":
                    return toNumbers("request", new JSONArray(params.get("batchContent")));
                case "POST card/my/send":
                    return toNumbers("send", new JSONArray().put(new JSONObject()
                            .put("phoneNumber", params.get("phoneNumber"))));
                case "POST card/accept":
                    return accept(params.get("id"), "Request".equals(params.get("type")));
                case "POST message/read":
                    return change("message", params.get("id"), "read", true, null);
                case "POST card/others/nick":
                    return change("relation", params.get("id"), "nickName", params.get("nickName"), "nick");
                case "POST card/iknow/delete":
                    return change("relation", params.get("id"), "iKnow", false, "delete");
                case "GET card/recommends/init":
                    JSONObject state = store.get("card", "recommend", "init");
                    return Request.ok(new JSONObject().put("status", state == null ? "notRecommended"
                            : state.getJSONObject("contentJson").getString("status")));
                case "POST card/recommends/init":
                    write("card", "recommend", "init", new JSONObject().put("status", "recommended"));
                    return Request.ok(new JSONObject().put("status", "recommended"));
                case "GET card/photo":
                    return photo(request, params.get("id"));
                default:
                    return Request.error(PdcHandler.BAD_REQUEST, "unknown api " + api);
            }
        }
    }

    private JSONObject setting(String method, String type, String value) throws Exception {
        if (!TYPES.contains(type)) {
            return Request.error(PdcHandler.BAD_REQUEST, "unknown setting " + type);
        }
        if ("POST".equals(method)) {
            write("card", "setting", type, new JSONObject().put("value", Boolean.parseBoolean(value)));
            return Request.ok(new JSONObject());
        }
        return Request.ok(new JSONObject().put("value", String.valueOf(isOn(type))));
    }

    private boolean isOn(String type) throws Exception {
        JSONObject setting = store.get("card", "setting", type);
        return setting != null && setting.getJSONObject("contentJson").optBoolean("value");
    }

    /** Keeps a request (or a sent card) per number, with the user the number belongs to. */
    private JSONObject toNumbers(String space, JSONArray entries) throws Exception {
        if (!isOn("CloudCard")) {
            return Request.error(NOT_OPENED, "card not open");
        }
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            String number = entry.getString("phoneNumber");
            write("card", space, number, new JSONObject(entry.toString()).putOpt("userId", userOf(number)));
        }
        return Request.ok(new JSONObject());
    }

    /**
     * Accepting a request answers its message and makes the relation with the requester mutual,
     * with the requester's card; accepting anything else takes the card a relation's snippet
     * holds.
     */
    private JSONObject accept(String id, boolean isRequest) throws Exception {
        JSONObject from = store.get("cloudcard", isRequest ? "message" : "relation", String.valueOf(id));
        if (from == null || !"normal".equals(from.optString("status"))) {
            return Request.error(PdcHandler.NOT_FOUND, "nothing to accept for " + id);
        }
        JSONObject content = from.getJSONObject("contentJson");
        JSONObject card = isRequest ? new JSONObject(content.getString("content")) : content.optJSONObject("snippet");
        if (card == null || (isRequest && !"Request".equals(content.optString("msgType")))) {
            return Request.error(PdcHandler.NOT_FOUND, "no card to accept in " + id);
        }
        JSONObject old = store.get("cloudcard", "relation", id);
        JSONObject relation = old == null ? new JSONObject() : old.getJSONObject("contentJson");
        write("cloudcard", "relation", id, relation.put("iKnow", true).put("knowMe", true)
                .put("operator", "self").put("reason", "accept").put("content", card));
        if (isRequest) {
            from.put("status", "deleted");
            store.write("cloudcard", "message", from);
        }
        return Request.ok(new JSONObject());
    }

    /**
     * Sets one field of a message's or relation's content; a relation also records that this
     * user changed it, and why.
     */
    private JSONObject change(String space, String id, String field, Object value, String reason) throws Exception {
        JSONObject record = store.get("cloudcard", space, String.valueOf(id));
        if (record == null || !"normal".equals(record.optString("status"))) {
            return Request.error(PdcHandler.NOT_FOUND, "no " + space + " " + id);
        }
        record.getJSONObject("contentJson").put(field, value);
        if (reason != null) {
            record.getJSONObject("contentJson").put("operator", "self").put("reason", reason);
        }
        store.write("cloudcard", space, record);
        return Request.ok(new JSONObject());
    }

    /** The id of the user whose card has the number, or null. */
    private String userOf(String number) throws Exception {
        for (JSONObject user : store.list("card", "users")) {
            JSONArray numbers = user.getJSONObject("contentJson").optJSONArray("phoneNumbers");
            for (int i = 0; numbers != null && i < numbers.length(); i++) {
                if (numbers.getJSONObject(i).optString("value").equals(number)) {
                    return user.getString("id");
                }
            }
        }
        return null;
    }

    private void write(String app, String space, String id, JSONObject content) throws Exception {
        store.write(app, space, new JSONObject().put("id", id).put("type", space).put("status", "normal")
                .put("contentJson", content));
    }

    /** Where a card photo is served: a download ticket of the storage, as "kss". */
    private JSONObject photo(Request request, String id) throws Exception {
        RecordStore.Asset asset = store.asset("card", "photo", String.valueOf(id));
        if (asset == null) {
            return Request.error(PdcHandler.NOT_FOUND, "no photo " + id);
        }
        return Request.ok(new JSONObject().put("storage", new JSONObject()
                .put("kss", StorageHandler.ticket(store, request, asset))));
    }
}
