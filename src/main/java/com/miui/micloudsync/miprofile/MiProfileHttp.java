/*
 * Wraps MiProfile server endpoints as static calls that block the calling thread. Every public
 * method except isRecommendInited first requires a signed-in Xiaomi account. Each one then builds
 * a parameter map and makes up to three attempts per request through HttpClient, sleeping
 * MiProfileConstants.RETRY_INTERVALS[i] before attempt i. Each reply is parsed as a JSON object:
 * its code field decides success (0), its retriable flag decides whether another attempt follows,
 * and its data field carries the values that getResponseValue reads. Failures are logged through
 * getErrorCodeLogString and reported as false, null, an empty string or a negative code, depending
 * on the method. No state is shared between calls, and initRecommend is the only method that calls
 * another public one, checking isRecommendInited before it posts.
 */
package com.miui.micloudsync.miprofile;

import sync.RawProfile;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import http.HttpClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import miui.accounts.ExtraAccountManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import phone.PhoneNumberNormalizer;

/**
 * Holds no instance state. Each public method runs its own copy of the retry loop, so a change to
 * the retry policy has to be made in every loop.
 */
public class MiProfileHttp {
    /**
     * Tag for the two-argument MpLog calls; the verbose MpLog.v calls take only a message and do
     * not use it.
     */
    public static final String TAG = "MiProfileHttp";

    /**
     * Returns -2 when no account is signed in, 0 once the server answers with code 0, and
     * otherwise the last nonzero server code seen, or -1 if no attempt produced one. For example,
     * a first reply of 32104 with retriable true, followed by exceptions on the second and third
     * attempts, returns 32104.
     */
    public static int acceptMiProfile(Context context, String id, String type) {
        if (ExtraAccountManager.getXiaomiAccount(context) == null) {
            MpLog.w(TAG, "acceptMiProfile(): xiaomi account is null");
            return -2;
        }
        String url = MiProfileConstants.URL_ACCEPT;
        HashMap hashMap = new HashMap();
        hashMap.put("id", id);
        // Only the exact value "Request" is forwarded; any other type, including null, leaves the
        // type parameter out of the request.
        if (TextUtils.equals("Request", type)) {
            hashMap.put("type", "Request");
        }
        MpLog.d(TAG, "acceptMiProfile(): id=" + id + ", type=" + type);
        // Starts at -1 so that a run in which every attempt throws still reports failure rather
        // than 0.
        int resultCode = -1;
        for (int i = 0; i < 3; i++) {
            // Defaults to true so that an exception thrown before a reply is parsed, from the
            // sleep or the network call, still allows the next attempt; once a reply arrives, its
            // retriable flag replaces this value.
            boolean retriable = true;
            try {
                // Attempt i waits RETRY_INTERVALS[i] first, so even the first attempt is delayed,
                // and the loop reads indexes 0 to 2 of that array.
                Thread.sleep(MiProfileConstants.RETRY_INTERVALS[i]);
                // The same parameter map is sent on every attempt, so retries repeat identical
                // values.
                String response = HttpClient.post(url, hashMap);
                // Read before the code so that a failing reply's flag is already known when the
                // check after the catch block runs.
                retriable = isResponseRetriable(response);
                int responseCode = getResponseCode(response);
                if (responseCode == 0) {
                    MpLog.d(TAG, "acceptMiProfile(): success, id=" + id + ", type=" + type);
                    return responseCode;
                }
                MpLog.w(TAG, "acceptMiProfile(): " + getErrorCodeLogString(responseCode));
                // Remembered so that a later attempt that throws does not erase the server's
                // reason for failing.
                resultCode = responseCode;
            } catch (Exception e) {
                MpLog.e(TAG, "acceptMiProfile(): exception", e);
            }
            if (!retriable) {
                break;
            }
        }
        return resultCode;
    }

    /**
     * Returns the first normalized number, in list order, that the server reports as having a
     * card. It returns an empty string when none does, when the list is empty, or when no account
     * is signed in. With numbers A and B, where A gets hasCard false and retriable false, the loop
     * moves on to B, and a true answer for B returns B's normalized form.
     */
    public static String checkMiProfile(Context context, List<String> numbers) {
        if (ExtraAccountManager.getXiaomiAccount(context) == null) {
            MpLog.w(TAG, "checkMiProfile(): xiaomi account is null");
            return "";
        }
        for (String number : numbers) {
            String normalizedNumber = PhoneNumberNormalizer.normalize(number);
            String url = MiProfileConstants.URL_CHECK;
            HashMap hashMap = new HashMap();
            hashMap.put("phoneNumber", normalizedNumber);
            MpLog.d(TAG, "checkMiProfile()");
            MpLog.v("checkMiProfile(): number=" + normalizedNumber);
            for (int i = 0; i < 3; i++) {
                boolean retriable = true;
                try {
                    Thread.sleep(MiProfileConstants.RETRY_INTERVALS[i]);
                    String response = HttpClient.get(url, hashMap);
                    retriable = isResponseRetriable(response);
                    int responseCode = getResponseCode(response);
                    if (responseCode == 0) {
                        // Boolean.parseBoolean is true only for the text true in any case, so a
                        // missing data or hasCard value, which getResponseValue turns into an
                        // empty string, reads as false.
                        boolean parseBoolean = Boolean.parseBoolean(getResponseValue(response, "hasCard"));
                        MpLog.d(TAG, "checkMiProfile(): success, hasMiProfile=" + parseBoolean);
                        MpLog.v("checkMiProfile(): success, number=" + normalizedNumber + ", hasMiProfile=" + parseBoolean);
                        if (parseBoolean) {
                            return normalizedNumber;
                        }
                    } else {
                        MpLog.w(TAG, "checkMiProfile(): " + getErrorCodeLogString(responseCode));
                    }
                } catch (Exception e) {
                    MpLog.e(TAG, "checkMiProfile(): exception", e);
                }
                // This check is the only way a number that got a reply ends its attempts: a code-0
                // reply with hasCard false and retriable true leads to another query for the same
                // number, up to three in all.
                if (!retriable) {
                    break;
                }
            }
        }
        return "";
    }

    /**
     * Returns true only for a code-0 reply. A missing account, three failed attempts and a
     * non-retriable error all give false, so callers cannot tell them apart.
     */
    public static boolean deleteMiProfile(Context context, String id) {
        if (ExtraAccountManager.getXiaomiAccount(context) == null) {
            MpLog.w(TAG, "deleteMiProfile(): xiaomi account is null");
            return false;
        }
        String url = MiProfileConstants.URL_DELETE;
        HashMap hashMap = new HashMap();
        hashMap.put("id", id);
        MpLog.d(TAG, "deleteMiProfile(): id=" + id);
        for (int i = 0; i < 3; i++) {
            boolean retriable = true;
            try {
                Thread.sleep(MiProfileConstants.RETRY_INTERVALS[i]);
                String response = HttpClient.post(url, hashMap);
                retriable = isResponseRetriable(response);
                int responseCode = getResponseCode(response);
                if (responseCode == 0) {
                    MpLog.d(TAG, "deleteMiProfile(): success, id=" + id);
                    return true;
                }
                MpLog.w(TAG, "deleteMiProfile(): " + getErrorCodeLogString(responseCode));
            } catch (Exception e) {
                MpLog.e(TAG, "deleteMiProfile(): exception", e);
            }
            if (!retriable) {
                break;
            }
        }
        return false;
    }

    /**
     * Builds JSON array text with one object per number, each holding the number exactly as given
     * plus an empty nickName; nothing is normalized here. An empty list yields "[]", and if a put
     * throws, the objects added before it are still returned.
     */
    private static String getBatchRequestJson(ArrayList<String> numbers) {
        JSONArray array = new JSONArray();
        try {
            for (String number : numbers) {
                JSONObject object = new JSONObject();
                object.put("nickName", "");
                object.put("phoneNumber", number);
                array.put(object);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return array.toString();
    }

    /**
     * Maps the three server codes this class recognizes to log text: 32100 is not opened, 32101 is
     * not set and 32104 is accept self. Anything else, including -1 from an unparsable reply,
     * gives the unknown-error text. The result is used only for logging, never to decide control
     * flow.
     */
    private static String getErrorCodeLogString(int code) {
        if (code != 32100) {
            if (code != 32101) {
                return code != 32104 ? "fail, miprofile unknown error" : "fail, miprofile accept self";
            }
            return "fail, miprofile not set";
        }
        return "fail, miprofile not opened";
    }

    /**
     * Returns the top-level code field, or -1 when the reply is not a JSON object. Because optInt
     * falls back to 0 when the field is absent or not numeric, a JSON reply without a usable code
     * counts as success to every caller.
     */
    private static int getResponseCode(String response) {
        int code = -1;
        try {
            MpLog.v("getResponseCode(): response=" + response);
            code = new JSONObject(response).optInt("code");
            if (code != 0) {
                MpLog.w(TAG, "checkResponse(): error code=" + code);
            }
            return code;
        } catch (JSONException e) {
            MpLog.e(TAG, "getResponseCode(): exception", e);
            return code;
        }
    }

    /**
     * Reads data, parses it again as a JSON object and returns the named entry as text. optString
     * turns a nested object into its JSON text, so this works whether the server sends data as an
     * object or as a string holding JSON. A missing data field gives an empty string, which fails
     * to parse and so also yields an empty string, and a missing key yields one too.
     */
    private static String getResponseValue(String response, String key) {
        try {
            return new JSONObject(new JSONObject(response).optString("data")).optString(key);
        } catch (JSONException e) {
            MpLog.e(TAG, "getResponseValue(): exception", e);
            return "";
        }
    }

    /**
     * Returns true at once, without posting, when isRecommendInited already sees a started state.
     * That check runs its own three-attempt loop first, so the worst case makes six requests with
     * their sleeps. Otherwise it posts with no parameter map and succeeds only when the returned
     * status is running or recommended.
     */
    public static boolean initRecommend(Context context) {
        if (ExtraAccountManager.getXiaomiAccount(context) == null) {
            MpLog.w(TAG, "initRecommend(): xiaomi account is null");
            return false;
        }
        if (isRecommendInited()) {
            MpLog.w(TAG, "initRecommend(): init recommended or running");
            return true;
        }
        String url = MiProfileConstants.URL_RECOMMEND;
        for (int i = 0; i < 3; i++) {
            boolean retriable = true;
            try {
                Thread.sleep(MiProfileConstants.RETRY_INTERVALS[i]);
                String response = HttpClient.post(url, null);
                retriable = isResponseRetriable(response);
                int responseCode = getResponseCode(response);
                // A code-0 reply with any other status, such as notRecommended, does not return
                // here; the loop tries again if the reply was retriable and otherwise ends with
                // false.
                if (responseCode == 0) {
                    String responseValue = getResponseValue(response, "status");
                    MpLog.d(TAG, "initRecommend(): status:" + responseValue);
                    if (TextUtils.equals(responseValue, "running") || TextUtils.equals(responseValue, "recommended")) {
                        return true;
                    }
                } else {
                    MpLog.w(TAG, "initRecommend(): " + getErrorCodeLogString(responseCode));
                }
            } catch (Exception e) {
                MpLog.e(TAG, "initRecommend(): exception", e);
            }
            if (!retriable) {
                break;
            }
        }
        return false;
    }

    /**
     * Unlike the other public methods, this one does not check for an account. On a code-0 reply
     * it returns true for every status except notRecommended and error, so a missing status, read
     * as an empty string, also counts as started. It returns false when every attempt fails.
     */
    public static boolean isRecommendInited() {
        String url = MiProfileConstants.URL_RECOMMEND;
        for (int i = 0; i < 3; i++) {
            boolean retriable = true;
            try {
                Thread.sleep(MiProfileConstants.RETRY_INTERVALS[i]);
                // Uses GET on the same URL that initRecommend posts to.
                String response = HttpClient.get(url, null);
                retriable = isResponseRetriable(response);
                int responseCode = getResponseCode(response);
                if (responseCode == 0) {
                    String responseValue = getResponseValue(response, "status");
                    MpLog.d(TAG, "isRecommendInited(): status:" + responseValue);
                    return !TextUtils.equals(responseValue, "notRecommended")
                            && !TextUtils.equals(responseValue, "error");
                }
                MpLog.w(TAG, "isRecommendInited(): " + getErrorCodeLogString(responseCode));
            } catch (Exception e) {
                MpLog.e(TAG, "isRecommendInited(): exception", e);
            }
            if (!retriable) {
                break;
            }
        }
        return false;
    }

    // Whether the server allows the request to be retried
    private static boolean isResponseRetriable(String response) {
        // optBoolean gives false when the field is missing, and a reply that is not a JSON object
        // also gives false, so in both cases the calling loop stops after the current attempt.
        try {
            return new JSONObject(response).optBoolean("retriable");
        } catch (JSONException e) {
            MpLog.e(TAG, "isResponseRetriable(): exception", e);
            return false;
        }
    }

    /**
     * Sends one post per source id, each with its own retry loop. Empty or null ids are skipped
     * with a warning, and a failure on one id does not stop the rest. Nothing is returned, so
     * callers learn about failures only from the log.
     */
    public static void readMiProfileMessage(Context context, ArrayList<String> sourceIds) {
        if (ExtraAccountManager.getXiaomiAccount(context) == null) {
            MpLog.w(TAG, "readMiProfileMessage(): xiaomi account is null");
            return;
        }
        Iterator<String> it = sourceIds.iterator();
        while (it.hasNext()) {
            String sourceId = it.next();
            if (TextUtils.isEmpty(sourceId)) {
                MpLog.w(TAG, "readMiProfileMessage(): no source id");
            } else {
                String url = MiProfileConstants.URL_READ;
                HashMap hashMap = new HashMap();
                hashMap.put("id", sourceId);
                MpLog.d(TAG, "readMiProfileMessage(): sourceId=" + sourceId);
                for (int i = 0; i < 3; i++) {
                    boolean retriable = true;
                    try {
                        Thread.sleep(MiProfileConstants.RETRY_INTERVALS[i]);
                        String response = HttpClient.post(url, hashMap);
                        retriable = isResponseRetriable(response);
                        int responseCode = getResponseCode(response);
                        if (responseCode == 0) {
                            MpLog.d(TAG, "readMiProfileMessage(): success, sourceId=" + sourceId);
                            // Leaves only the retry loop for this id, so the outer loop moves on
                            // to the next id instead of returning.
                            break;
                        }
                        MpLog.w(TAG, "readMiProfileMessage(): " + getErrorCodeLogString(responseCode));
                    } catch (Exception e) {
                        MpLog.e(TAG, "readMiProfileMessage(): exception", e);
                    }
                    if (!retriable) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Gives the same results as acceptMiProfile: -2 without an account, 0 on success, and
     * otherwise the last server code or -1. The number is normalized before sending, and unlike in
     * sendMiProfile an empty normalized number is still sent.
     */
    public static int requestMiProfile(Context context, String number) {
        if (ExtraAccountManager.getXiaomiAccount(context) == null) {
            MpLog.w(TAG, "requestMiProfile(): xiaomi account is null");
            return -2;
        }
        String url = MiProfileConstants.URL_REQUEST;
        HashMap hashMap = new HashMap();
        String normalizedNumber = PhoneNumberNormalizer.normalize(number);
        hashMap.put("phoneNumber", normalizedNumber);
        MpLog.d(TAG, "requestMiProfile()");
        MpLog.v("requestMiProfile(): normalizedNumber=" + normalizedNumber);
        int resultCode = -1;
        for (int i = 0; i < 3; i++) {
            boolean retriable = true;
            try {
                Thread.sleep(MiProfileConstants.RETRY_INTERVALS[i]);
                String response = HttpClient.post(url, hashMap);
                retriable = isResponseRetriable(response);
                int responseCode = getResponseCode(response);
                if (responseCode == 0) {
                    MpLog.d(TAG, "requestMiProfile(): success");
                    // Logs the number as passed in, not the normalized one that was sent.
                    MpLog.v("requestMiProfile(): success, number=" + number);
                    return responseCode;
                }
                MpLog.w(TAG, "requestMiProfile(): " + getErrorCodeLogString(responseCode));
                resultCode = responseCode;
            } catch (Exception e) {
                MpLog.e(TAG, "requestMiProfile(): exception", e);
            }
            if (!retriable) {
                break;
            }
        }
        return resultCode;
    }

    /**
     * Sends every number in a single post as a JSON array under batchContent, so the batch
     * succeeds or fails as a whole. Unlike the single-number methods, the numbers are sent without
     * normalization.
     */
    public static boolean requestMiProfiles(Context context, ArrayList<String> numbers) {
        if (ExtraAccountManager.getXiaomiAccount(context) == null) {
            MpLog.w(TAG, "requestMiProfiles(): xiaomi account is null");
            return false;
        }
        String url = MiProfileConstants.URL_BATCH_REQUEST;
        String batchRequestJson = getBatchRequestJson(numbers);
        HashMap hashMap = new HashMap();
        hashMap.put("batchContent", batchRequestJson);
        MpLog.v("requestMiProfiles(): batchContent=" + batchRequestJson);
        for (int i = 0; i < 3; i++) {
            boolean retriable = true;
            try {
                Thread.sleep(MiProfileConstants.RETRY_INTERVALS[i]);
                String response = HttpClient.post(url, hashMap);
                retriable = isResponseRetriable(response);
                int responseCode = getResponseCode(response);
                if (responseCode == 0) {
                    MpLog.d(TAG, "requestMiProfiles(): success");
                    return true;
                }
                MpLog.w(TAG, "requestMiProfiles(): " + getErrorCodeLogString(responseCode));
            } catch (Exception e) {
                MpLog.e(TAG, "requestMiProfiles(): exception", e);
            }
            if (!retriable) {
                break;
            }
        }
        return false;
    }

    /**
     * Returns the kss object found inside the storage value of a code-0 reply, or null on any
     * failure. storage is itself JSON text, so it is parsed a second time here.
     */
    public static JSONObject requestPhotoJsonObject(Context context, String id) {
        if (ExtraAccountManager.getXiaomiAccount(context) == null) {
            MpLog.w(TAG, "requestPhotoJsonObject(): xiaomi account is null");
            return null;
        }
        String url = MiProfileConstants.URL_PHOTO;
        HashMap hashMap = new HashMap();
        hashMap.put("id", id);
        for (int i = 0; i < 3; i++) {
            boolean retriable = true;
            try {
                Thread.sleep(MiProfileConstants.RETRY_INTERVALS[i]);
                String response = HttpClient.get(url, hashMap);
                retriable = isResponseRetriable(response);
                int responseCode = getResponseCode(response);
                if (responseCode == 0) {
                    // If storage is missing, getResponseValue yields an empty string and this
                    // parse throws; the catch below logs it, and because retriable was already
                    // read, the loop may still try again. A reply without kss also falls through
                    // to another attempt.
                    JSONObject optJSONObject = new JSONObject(getResponseValue(response, "storage")).optJSONObject("kss");
                    if (optJSONObject != null) {
                        return optJSONObject;
                    }
                } else {
                    MpLog.w(TAG, "requestPhotoJsonObject(): " + getErrorCodeLogString(responseCode));
                }
            } catch (Exception e) {
                MpLog.e(TAG, "requestPhotoJsonObject(): exception", e);
            }
            if (!retriable) {
                break;
            }
        }
        return null;
    }

    /**
     * Sends to the phoneNumber taken from the bundle after normalization, and returns true only
     * for a code-0 reply.
     */
    public static boolean sendMiProfile(Context context, Bundle bundle) {
        if (ExtraAccountManager.getXiaomiAccount(context) == null) {
            MpLog.w(TAG, "sendMiProfile(): xiaomi account is null");
            return false;
        }
        String normalizedNumber = PhoneNumberNormalizer.normalize(bundle.getString("phoneNumber"));
        // An empty normalized number ends the call before any sleep or request.
        if (TextUtils.isEmpty(normalizedNumber)) {
            MpLog.d(TAG, "sendMiProfile(): number is empty");
            return false;
        }
        String url = MiProfileConstants.URL_SEND;
        HashMap hashMap = new HashMap();
        hashMap.put("phoneNumber", normalizedNumber);
        MpLog.d(TAG, "sendMiProfile()");
        MpLog.v("sendMiProfile(): normalizedNumber=" + normalizedNumber);
        for (int i = 0; i < 3; i++) {
            boolean retriable = true;
            try {
                Thread.sleep(MiProfileConstants.RETRY_INTERVALS[i]);
                String response = HttpClient.post(url, hashMap);
                retriable = isResponseRetriable(response);
                int responseCode = getResponseCode(response);
                if (responseCode == 0) {
                    MpLog.d(TAG, "sendMiProfile(): success");
                    MpLog.v("sendMiProfile(): success, number=" + normalizedNumber);
                    return true;
                }
                MpLog.w(TAG, "sendMiProfile(): " + getErrorCodeLogString(responseCode));
            } catch (Exception e) {
                MpLog.e(TAG, "sendMiProfile(): exception", e);
            }
            if (!retriable) {
                break;
            }
        }
        return false;
    }

    /**
     * Queries the setting named by type and returns its value field as a boolean. False can mean
     * the setting is off, but also no account, a missing value or every attempt failing, and
     * callers cannot tell these apart.
     */
    public static boolean statusMiProfileSettings(Context context, String type) {
        if (ExtraAccountManager.getXiaomiAccount(context) == null) {
            MpLog.w(TAG, "statusMiProfileSettings(): xiaomi account is null");
            return false;
        }
        String url = MiProfileConstants.URL_SETTING;
        HashMap hashMap = new HashMap();
        hashMap.put("type", type);
        MpLog.d(TAG, "statusMiProfileSettings()");
        for (int i = 0; i < 3; i++) {
            boolean retriable = true;
            try {
                Thread.sleep(MiProfileConstants.RETRY_INTERVALS[i]);
                String response = HttpClient.get(url, hashMap);
                retriable = isResponseRetriable(response);
                int responseCode = getResponseCode(response);
                if (responseCode == 0) {
                    boolean parseBoolean = Boolean.parseBoolean(getResponseValue(response, "value"));
                    MpLog.d(TAG, "statusMiProfileSettings(): success, type=" + type + ", statusOn=" + parseBoolean);
                    return parseBoolean;
                }
                MpLog.w(TAG, "statusMiProfileSettings(): " + getErrorCodeLogString(responseCode));
            } catch (Exception e) {
                MpLog.e(TAG, "statusMiProfileSettings(): exception", e);
            }
            if (!retriable) {
                break;
            }
        }
        return false;
    }

    /**
     * Posts a new value for the setting named by type and returns whether the server accepted it.
     */
    public static boolean switchMiProfileSettings(Context context, String type, boolean switchOn) {
        if (ExtraAccountManager.getXiaomiAccount(context) == null) {
            MpLog.w(TAG, "switchMiProfileSettings(): xiaomi account is null");
            return false;
        }
        // Turning CloudCard on first needs a local raw profile and bound numbers. The helper
        // receives the profile's getCkeyHigh() value and the user's phone list, and any failure
        // returns false before the network is used. Turning it off, or any other type, skips this
        // check.
        if ("CloudCard".equals(type) && switchOn) {
            MiBindedNumbers miBindedNumbers = new MiBindedNumbers(MiProfileHelper.getUserPhoneList(context));
            RawProfile queryRawProfile = MiProfileSyncHelper.queryRawProfile(context);
            if (queryRawProfile == null) {
                MpLog.e(TAG, "switchMiProfileSettings(): type=" + type + ", no miprofile");
                return false;
            } else if (!MiProfileSyncHelper.ensureBindedNumbers(context, queryRawProfile.getCkeyHigh(), miBindedNumbers)) {
                MpLog.e(TAG, "switchMiProfileSettings(): type=" + type + ", no binded numbers");
                return false;
            }
        }
        String url = MiProfileConstants.URL_SETTING;
        HashMap hashMap = new HashMap();
        hashMap.put("type", type);
        // Sends the text true or false, the same text that statusMiProfileSettings parses back
        // with Boolean.parseBoolean.
        hashMap.put("value", Boolean.valueOf(switchOn).toString());
        MpLog.d(TAG, "switchMiProfileSettings(): type=" + type + ", switchOn=" + switchOn);
        for (int i = 0; i < 3; i++) {
            boolean retriable = true;
            try {
                Thread.sleep(MiProfileConstants.RETRY_INTERVALS[i]);
                String response = HttpClient.post(url, hashMap);
                retriable = isResponseRetriable(response);
                int responseCode = getResponseCode(response);
                if (responseCode == 0) {
                    MpLog.d(TAG, "switchMiProfileSettings(): success, type=" + type + ", switchOn=" + switchOn);
                    return true;
                }
                MpLog.w(TAG, "switchMiProfileSettings(): " + getErrorCodeLogString(responseCode));
            } catch (Exception e) {
                MpLog.e(TAG, "switchMiProfileSettings(): exception", e);
            }
            if (!retriable) {
                break;
            }
        }
        return false;
    }

    /**
     * Posts the id and nickName read from the bundle, either of which may be null if the key is
     * absent, and returns nothing; success and failure show only in the log.
     */
    public static void updateMiProfileNickName(Context context, Bundle bundle) {
        if (ExtraAccountManager.getXiaomiAccount(context) == null) {
            MpLog.w(TAG, "updateMiProfileNickName(): xiaomi account is null");
            return;
        }
        String url = MiProfileConstants.URL_NICKNAME;
        HashMap hashMap = new HashMap();
        String id = bundle.getString("id");
        String nickName = bundle.getString("nickName");
        hashMap.put("id", id);
        hashMap.put("nickName", nickName);
        MpLog.d(TAG, "updateMiProfileNickName(): sourceId :" + id);
        for (int i = 0; i < 3; i++) {
            boolean retriable = true;
            try {
                Thread.sleep(MiProfileConstants.RETRY_INTERVALS[i]);
                String response = HttpClient.post(url, hashMap);
                retriable = isResponseRetriable(response);
                int responseCode = getResponseCode(response);
                if (responseCode == 0) {
                    MpLog.d(TAG, "updateMiProfileNickName(): success");
                    return;
                }
                MpLog.w(TAG, "updateMiProfileNickName(): " + getErrorCodeLogString(responseCode));
            } catch (Exception e) {
                MpLog.e(TAG, "updateMiProfileNickName(): exception", e);
            }
            if (!retriable) {
                // Returning here has the same effect as breaking, because nothing follows the
                // loop.
                return;
            }
        }
    }
}
