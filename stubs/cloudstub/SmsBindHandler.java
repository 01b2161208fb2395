/*
 * Stand-in for the cloud server: the messaging SIM bindings under /mic/sms/v3/user/setting/bind
 * (list, bind a phone ticket, change a binding's status), kept as records of app "sms", space
 * "bind": {id = bind id, address, simId, bindStatus}.
 */
package cloudstub;

import com.xiaomi.accountsdk.activate.ActivateManager;

import org.json.JSONArray;
import org.json.JSONObject;

/** Answers the bind requests. */
public final class SmsBindHandler implements Handler {
    /** The envelope code for a phone ticket the account service did not issue. */
    public static final int BAD_TICKET = 32007;
    /** The envelope code for a bind id the server does not know. */
    public static final int BAD_BIND_ID = 32004;

    static final String APP = "sms";
    static final String SPACE = "bind";
    private static final String PREFIX = "/mic/sms/v3/user/setting/bind";

    private final RecordStore store;

    public SmsBindHandler(RecordStore store) {
        this.store = store;
    }

    @Override
    public JSONObject handle(Request request) throws Exception {
        String rest = request.path().substring(PREFIX.length());
        if (rest.isEmpty() && "GET".equals(request.method())) {
            JSONArray entries = new JSONArray();
            for (JSONObject bind : store.list(APP, SPACE)) {
                entries.put(new JSONObject().put("address", bind.getString("address"))
                        .put("bindId", bind.getString("id")).put("bindStatus", bind.getString("bindStatus")));
            }
            return Request.ok(new JSONObject().put("entries", entries));
        }
        if (rest.isEmpty() && "POST".equals(request.method())) {
            return bind(request.params().get("phoneTicket"), request.params().get("simId"));
        }
        String[] parts = rest.split("/");
        if (parts.length == 3 && parts[2].equals("status") && "POST".equals(request.method())) {
            JSONObject bind = store.get(APP, SPACE, parts[1]);
            if (bind == null) {
                return Request.error(BAD_BIND_ID, "unknown bind id " + parts[1]);
            }
            store.write(APP, SPACE, bind.put("bindStatus", request.params().get("bindStatus")));
            return Request.ok(new JSONObject());
        }
        return Request.error(PdcHandler.BAD_REQUEST, "unknown api " + request.method() + " " + request.path());
    }

    /** Whether a SIM bind with this id exists. */
    static boolean isBound(RecordStore store, long bindId) {
        return store.get(APP, SPACE, String.valueOf(bindId)) != null;
    }

    /** Binds the ticket's phone number, keeping the bind id it already has. */
    private JSONObject bind(String ticket, String simId) throws Exception {
        String number = ticket == null ? null : ActivateManager.phoneForTicket(ticket);
        if (number == null) {
            return Request.error(BAD_TICKET, "invalid phone ticket");
        }
        long next = 1000;
        JSONObject bind = null;
        for (JSONObject existing : store.list(APP, SPACE)) {
            next = Math.max(next, existing.getLong("id"));
            if (number.equals(existing.getString("address"))) {
                bind = existing;
            }
        }
        if (bind == null) {
            bind = new JSONObject().put("id", String.valueOf(next + 1)).put("address", number);
        }
        store.write(APP, SPACE, bind.put("simId", simId).put("bindStatus", "active"));
        return Request.ok(new JSONObject().put("bindId", bind.getString("id")));
    }
}
