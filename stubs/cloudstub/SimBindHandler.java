/*
 * Stand-in for the cloud server: the SIM bind under /mic/sms/v3/user/setting/bind, which gives a
 * SIM (its phone ticket and hashed ICCID) the bind id that its messages and calls are kept under.
 */
package cloudstub;

import app.util.ByteFormatter;

import org.json.JSONObject;

/**
 * Binds are records of app "simbind", space "default": {id: bindId, phoneTicket, simId}. A seeded
 * bind may give "iccid" in place of simId. The same ticket and SIM always get the same bind id.
 */
public final class SimBindHandler implements Handler {
    public static final String APP = "simbind";
    public static final String SPACE = "default";
    /** The envelope code for a bind request without a ticket or SIM. */
    public static final int BAD_TICKET = 70016;

    private final RecordStore store;

    public SimBindHandler(RecordStore store) {
        this.store = store;
    }

    @Override
    public JSONObject handle(Request request) throws Exception {
        String ticket = request.params().get("phoneTicket");
        String simId = request.params().get("simId");
        if (!"POST".equals(request.method()) || ticket == null || ticket.isEmpty()
                || simId == null || simId.isEmpty()) {
            return Request.error(BAD_TICKET, "no phone ticket or sim id");
        }
        synchronized (store) {
            long last = 0;
            for (JSONObject bind : store.list(APP, SPACE)) {
                if (ticket.equals(bind.optString("phoneTicket")) && simId.equals(simId(bind))) {
                    return Request.ok(new JSONObject().put("bindId", Long.parseLong(bind.getString("id"))));
                }
                last = Math.max(last, Long.parseLong(bind.getString("id")));
            }
            long bindId = last + 1;
            store.put(APP, SPACE, new JSONObject().put("id", String.valueOf(bindId))
                    .put("phoneTicket", ticket).put("simId", simId));
            return Request.ok(new JSONObject().put("bindId", bindId));
        }
    }

    /** Whether a SIM bind with this id exists. */
    static boolean isBound(RecordStore store, long bindId) {
        return store.get(APP, SPACE, String.valueOf(bindId)) != null;
    }

    private static String simId(JSONObject bind) {
        return bind.has("simId") ? bind.optString("simId") : ByteFormatter.format(bind.optString("iccid"));
    }
}
