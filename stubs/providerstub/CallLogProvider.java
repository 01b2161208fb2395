/*
 * Stand-in for the system call log provider, authority "call_log": the calls table with the
 * android.provider.CallLog.Calls columns the app uses and the vendor's extra columns
 * (miui.cloud.provider.ExtraContacts.Calls). As on Android, a voicemail row is inserted only
 * through a uri that carries allow_voicemails=true.
 */
package providerstub;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.CallLog;

public class CallLogProvider extends SqliteProvider {
    @Override
    protected String[] schema() {
        return new String[] {
            "CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, type INTEGER,"
                    + " date INTEGER, duration INTEGER, subscription_id TEXT, simid INTEGER DEFAULT -1,"
                    + " source_id TEXT, sync1 TEXT, sync2 TEXT, mark_deleted INTEGER DEFAULT 0,"
                    + " my_number INTEGER, firewalltype INTEGER DEFAULT 0,"
                    + " forwarded_call INTEGER DEFAULT 0, phone_call_type INTEGER DEFAULT 0)"
        };
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Integer type = values.getAsInteger(CallLog.Calls.TYPE);
        if (type != null && type == CallLog.Calls.VOICEMAIL_TYPE
                && !"true".equals(uri.getQueryParameter(CallLog.Calls.ALLOW_VOICEMAILS_PARAM_KEY))) {
            throw new IllegalArgumentException("Uri " + uri + " cannot be used for voicemail record."
                    + " Please set '" + CallLog.Calls.ALLOW_VOICEMAILS_PARAM_KEY + "=true' in the uri.");
        }
        return super.insert(uri, values);
    }
}
