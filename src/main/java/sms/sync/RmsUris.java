package sms.sync;

import android.net.Uri;

import miui.cloud.provider.ExtraTelephony;

/**
 * URIs of the rms provider as the RCS sync writes to it, built like TelephonyUris: the sync URIs
 * mark the caller as the sync adapter and see private messages too, the full-insert URI asks for
 * the insert outcome and a duplicate check.
 */
public interface RmsUris {
    Uri rmsUri = RmsContract.rmsUri;
    Uri messagesUri = RmsContract.rmsUri;
    Uri rmsSyncUri = RmsContract.rmsUri.buildUpon()
            .appendQueryParameter(ExtraTelephony.get_CALLER_IS_SYNCADAPTER(), "1")
            .appendQueryParameter(ExtraTelephony.get_PRIVACY_FLAG(),
                    ExtraTelephony.get_PRIVACY_FLAG_ALL_MSG())
            .build();
    Uri RMS_SYNC_URI = rmsSyncUri;
    Uri RMS_FULL_INSERT_URI = RmsContract.rmsUri.buildUpon()
            .appendQueryParameter(ExtraTelephony.get_CALLER_IS_SYNCADAPTER(), "1")
            .appendQueryParameter(ExtraTelephony.get_NEED_FULL_INSERT_URI(), "1")
            .appendQueryParameter(ExtraTelephony.get_CHECK_DUPLICATION(), "1")
            .build();
}
