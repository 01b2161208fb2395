/*
 * Phone-call server endpoints, built once in the static block from ServerUrls.phoneCallHost, plus
 * the name of the SIM id column for call-log queries.
 */
package calllog.sync;

import miui.cloud.provider.ExtraContacts;

import app.config.ServerUrls;
import app.media.MiuiUtils;

public abstract class CallLogUrls {
    public static final String fullBatchUrl;
    public static final String firstBatchUrl;
    public static final String bindIdFullUrl;
    public static final String threadIdUrl;
    public static final String userUrlV2;
    public static final String userUrlV3;
    public static final String upgradeUrl;

    public CallLogUrls() {
    }

    /**
     * MIUI builds use their own SIM id column; others use "subscription_id".
     */
    public static String getSimIdColumn() {
        return MiuiUtils.isMiui() ? ExtraContacts.Calls.get_SIM_ID() : "subscription_id";
    }

    static {
        String callLogHost = ServerUrls.phoneCallHost;
        userUrlV2 = callLogHost + "/mic/phonecall/v2/user";
        userUrlV3 = callLogHost + "/mic/phonecall/v3/user";
        // Keeps a %s placeholder that fetchPage fills with the bind id through String.format.
        bindIdFullUrl = userUrlV3 + "/bindId/%s/full";
        fullBatchUrl = userUrlV3 + "/full/batch";
        firstBatchUrl = userUrlV3 + "/full/batch/first";
        upgradeUrl = userUrlV3 + "/upgrade";
        threadIdUrl = userUrlV3 + "/threadId";
    }
}
