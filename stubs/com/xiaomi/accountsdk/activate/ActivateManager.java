/*
 * Stand-in for the account SDK's SIM activation: answers from the SIMs the host activated with
 * activate(), the way the account app reports inserted, activated SIMs and their phone tickets.
 */
package com.xiaomi.accountsdk.activate;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ActivateManager {
    private static final Map<Integer, String[]> activated = new ConcurrentHashMap<>();
    private static final ActivateManager instance = new ActivateManager();

    /** Marks the SIM in the slot activated with its phone number and ticket. */
    public static void activate(int slot, String phone, String ticket) {
        activated.put(slot, new String[] {phone, ticket});
    }

    public static void clear() {
        activated.clear();
    }

    /** The phone number the ticket was issued for, or null; the cloud stand-in checks tickets here. */
    public static String phoneForTicket(String ticket) {
        for (String[] sim : activated.values()) {
            if (sim[1].equals(ticket)) {
                return sim[0];
            }
        }
        return null;
    }

    public static ActivateManager get(Context context) {
        return instance;
    }

    public ActivateManagerFuture getActivateInfo(int slot) {
        String[] sim = activated.get(slot);
        Bundle result = new Bundle();
        result.putBoolean("sim_inserted", sim != null);
        if (sim != null) {
            result.putInt("activate_status", 3);
            result.putString("activate_phone", sim[0]);
        }
        return new ActivateManagerFuture(result);
    }

    public ActivateManagerFuture getPhoneTicket(int slot) {
        String[] sim = activated.get(slot);
        if (sim == null) {
            return new ActivateManagerFuture(new CloudServiceFailureException(1, "sim not activated"));
        }
        Bundle result = new Bundle();
        result.putString("activate_phone_ticket", sim[1]);
        return new ActivateManagerFuture(result);
    }

    public static class ActivateManagerFuture {
        private final Bundle result;
        private final CloudServiceFailureException failure;

        ActivateManagerFuture(Bundle result) {
            this.result = result;
            this.failure = null;
        }

        ActivateManagerFuture(CloudServiceFailureException failure) {
            this.result = null;
            this.failure = failure;
        }

        public Bundle getResult()
                throws OperationCancelledException, IOException, CloudServiceFailureException {
            if (failure != null) {
                throw failure;
            }
            return result;
        }
    }
}
