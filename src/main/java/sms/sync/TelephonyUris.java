/*
 * Holds the content URIs used to sync SMS, MMS, threads, private addresses and SIM cards. Each is
 * built once at class load by appending query parameters whose names and values come from
 * ExtraTelephony getters. The sync URIs mark the caller as a sync adapter and request all messages
 * through the privacy flag. The no-notify URIs extend those with a no-notify flag. The full-insert
 * URIs pair the sync-adapter marker with full-insert and duplicate-check flags and carry no
 * privacy flag.
 */
package sms.sync;

import android.net.Uri;
import android.provider.Telephony;

import app.config.ServerUrls;
import miui.cloud.provider.ExtraTelephony;

public abstract class TelephonyUris {
    /**
     * Copied from ServerUrls.smsHost when the class initializes; none of the URIs in this class
     * use it.
     */
    public static final String AUTHORITY = ServerUrls.smsHost;
    public static final Uri SMS_SYNC_URI
            = Telephony.Sms.CONTENT_URI.buildUpon()
            .appendQueryParameter(ExtraTelephony.get_CALLER_IS_SYNCADAPTER(), "1")
            .appendQueryParameter(ExtraTelephony.get_PRIVACY_FLAG(),
                    ExtraTelephony.get_PRIVACY_FLAG_ALL_MSG())
            .build();
    /**
     * Built from SMS_SYNC_URI, so it keeps both of that URI's parameters and adds the no-notify
     * flag. It must stay declared after SMS_SYNC_URI, since a static initializer cannot read a
     * field declared below it.
     */
    public static final Uri SMS_NO_NOTIFY_URI
            = SMS_SYNC_URI.buildUpon()
            .appendQueryParameter(ExtraTelephony.get_NO_NOTIFY_FLAG(), "1")
            .build();
    public static final Uri MMS_SYNC_URI
            = Telephony.Mms.CONTENT_URI.buildUpon()
            .appendQueryParameter(ExtraTelephony.get_CALLER_IS_SYNCADAPTER(), "1")
            .appendQueryParameter(ExtraTelephony.get_PRIVACY_FLAG(),
                    ExtraTelephony.get_PRIVACY_FLAG_ALL_MSG())
            .build();
    /**
     * Like SMS_NO_NOTIFY_URI, this extends the MMS sync URI and so depends on that field being
     * declared first.
     */
    public static final Uri MMS_NO_NOTIFY_URI
            = MMS_SYNC_URI.buildUpon()
            .appendQueryParameter(ExtraTelephony.get_NO_NOTIFY_FLAG(), "1")
            .build();
    /**
     * The simple=true parameter is a plain literal rather than an ExtraTelephony key, and only
     * this threads URI sets it.
     */
    public static final Uri THREADS_SIMPLE_URI
            = Telephony.Threads.CONTENT_URI.buildUpon()
            .appendQueryParameter("simple", "true")
            .appendQueryParameter(ExtraTelephony.get_CALLER_IS_SYNCADAPTER(), "1")
            .appendQueryParameter(ExtraTelephony.get_PRIVACY_FLAG(),
                    ExtraTelephony.get_PRIVACY_FLAG_ALL_MSG())
            .build();
    public static final Uri PRIVATE_ADDRESSES_URI
            = ExtraTelephony.PrivateAddresses.get_CONTENT_URI().buildUpon()
            .appendQueryParameter(ExtraTelephony.get_CALLER_IS_SYNCADAPTER(), "1")
            .appendQueryParameter(ExtraTelephony.get_PRIVACY_FLAG(),
                    ExtraTelephony.get_PRIVACY_FLAG_ALL_MSG())
            .build();
    /**
     * SIM card URIs carry only the sync-adapter marker, with no privacy flag.
     */
    public static final Uri SIM_CARDS_URI
            = ExtraTelephony.SimCards.get_CONTENT_URI().buildUpon()
            .appendQueryParameter(ExtraTelephony.get_CALLER_IS_SYNCADAPTER(), "1")
            .build();

    /**
     * The full-insert variants start again from the base content URIs instead of extending the
     * sync URIs, so the privacy and no-notify parameters never appear on them.
     */
    public static final Uri SMS_FULL_INSERT_URI
            = Telephony.Sms.CONTENT_URI.buildUpon()
            .appendQueryParameter(ExtraTelephony.get_CALLER_IS_SYNCADAPTER(), "1")
            .appendQueryParameter(ExtraTelephony.get_NEED_FULL_INSERT_URI(), "1")
            .appendQueryParameter(ExtraTelephony.get_CHECK_DUPLICATION(), "1")
            .build();
    public static  final Uri MMS_FULL_INSERT_URI
            = Telephony.Mms.CONTENT_URI.buildUpon()
            .appendQueryParameter(ExtraTelephony.get_CALLER_IS_SYNCADAPTER(), "1")
            .appendQueryParameter(ExtraTelephony.get_NEED_FULL_INSERT_URI(), "1")
            .appendQueryParameter(ExtraTelephony.get_CHECK_DUPLICATION(), "1")
            .build();
    public static final Uri THREADS_FULL_INSERT_URI
            = Telephony.Threads.CONTENT_URI.buildUpon()
            .appendQueryParameter(ExtraTelephony.get_CALLER_IS_SYNCADAPTER(), "1")
            .appendQueryParameter(ExtraTelephony.get_NEED_FULL_INSERT_URI(), "1")
            .appendQueryParameter(ExtraTelephony.get_CHECK_DUPLICATION(), "1")
            .build();
    public static final Uri PRIVATE_ADDRESSES_FULL_INSERT_URI
            = ExtraTelephony.PrivateAddresses.get_CONTENT_URI().buildUpon()
            .appendQueryParameter(ExtraTelephony.get_CALLER_IS_SYNCADAPTER(), "1")
            .appendQueryParameter(ExtraTelephony.get_NEED_FULL_INSERT_URI(), "1")
            .appendQueryParameter(ExtraTelephony.get_CHECK_DUPLICATION(), "1")
            .build();

    /**
     * A fixed content URI parsed from a literal, with no query parameters added.
     */
    public static final Uri B2C_ADDRESS_URI
            = Uri.parse("content://b2c-address");
}
