/*
 * Uploads locally changed SMS rows to a cloud service and writes the service's reply back into the
 * SMS provider. uploadDirtyMessages first moves matching DIRTY rows to SYNCING, then pages through
 * SYNCING rows ten at a time, newest first. buildUploadJson and buildMessageJson turn each page
 * into JSON requests, and applyServerResponse applies the per-item replies, using
 * buildValuesFromJson to map a server entry back to column values. Each provider write selects on
 * sync_state=SYNCING plus _id, so a row that has left SYNCING meanwhile is not matched. The
 * messageIds list must stay in step with the uploaded array, because the i-th reply item is
 * applied to the i-th id.
 */
package sms.sync;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SyncResult;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.RemoteException;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import miui.cloud.provider.ExtraTelephony;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.account.Credentials;
import app.appkey.KeyEntry;
import app.media.CloudSyncLog;
import app.media.MiuiUtils;
import R.E2eeException;

/**
 * Holds one sync run's inputs plus two pieces of state that persist across pages of that run: the
 * invalid-bind-id set and the lazily loaded B2C name map.
 */
public class SmsSyncer {

	/**
	 * Read once at class load; it picks the wider projection and decides whether MIUI-only columns
	 * such as mx status, timed, block type and favorite date are read or written.
	 */
	private static final boolean miuiSupported = MiuiUtils.isMiui();

	/**
	 * loadB2cNames reads index 0 as the address key and index 1 as the display name.
	 */
	private static final String[] contactProjection = new String[] {
		"address",
		"display_name"
	};
	/**
	 * Used both as a projection column and inside raw selection strings, so the sim id column name
	 * differs between the two platforms.
	 */
	public static final String simIdColumn = miuiSupported ? "sim_id" : "sub_id";
	
	// Column indexes used below follow this order
	private static final String[] messageProjection = miuiSupported ?
			new String[] {
				"_id",
				ExtraTelephony.Sms.get_SOURCE(),
				ExtraTelephony.Sms.get_BIND_ID(),
				ExtraTelephony.Sms.get_MARKER(),
				"type",
				"date",
				"date_sent",
				"body",
				"status",
				"address",
				"thread_id",
				ExtraTelephony.Sms.get_DELETED(),
				"read",
				"locked",
				ExtraTelephony.Sms.get_ACCOUNT(),
				simIdColumn,
				ExtraTelephony.Sms.get_MX_STATUS(),
				ExtraTelephony.Sms.get_TIMED(),
				ExtraTelephony.Sms.get_BLOCK_TYPE(),
				ExtraTelephony.Sms.get_B2C_NUMBERS(),
				ExtraTelephony.Sms.get_FAVORITE_DATE()
			} :
			new String[] {
				"_id",
				ExtraTelephony.Sms.get_SOURCE(),
				ExtraTelephony.Sms.get_BIND_ID(),
				ExtraTelephony.Sms.get_MARKER(),
				"type",
				"date",
				"date_sent",
				"body",
				"status",
				"address",
				"thread_id",
				ExtraTelephony.Sms.get_DELETED(),
				"read",
				"locked",
				ExtraTelephony.Sms.get_ACCOUNT(),
				simIdColumn
			};

	/**
	 * Keeps rows whose block type is at most NONE_BUT_MUTE, or whose source is null; it is added
	 * only to the MIUI marking selection in uploadDirtyMessages.
	 */
	private static final String blockFilter = "(" + ExtraTelephony.Sms.get_BLOCK_TYPE() + "<=" + ExtraTelephony.FirewallLog.SmsBlockType.get_NONE_BUT_MUTE() + " OR " + ExtraTelephony.Sms.get_SOURCE() + " is null )";
	
	private final Context context;
	private final ContentResolver resolver;
	private final Account account;
	private final Credentials serverClient;
	private final SyncResult syncResult;
	/**
	 * Bind id used in buildMessageJson when no bind id can be found for a row's SIM.
	 */
	private final long defaultBindId;
	/**
	 * Rows whose sim id equals this value are never marked, fetched or uploaded.
	 */
	private final int excludedSimId;
	/**
	 * Message ids that already got reply code 32004 in this instance; a second such reply for the
	 * same id sets ERROR instead of resetting the row again.
	 */
	private final HashSet invalidBindIds = new HashSet();

	/**
	 * Null until the first B2C row is built; maps an address to its B2C display name.
	 */
	private HashMap b2cNames = null;

	/**
	 * Only stores references; no provider access happens until a sync method is called.
	 */
	public SmsSyncer(Context context, ContentResolver resolver, long defaultBindId, int excludedSimId,
			Account account, Credentials serverClient, SyncResult syncResult) {
		this.context = context;
		this.resolver = resolver;
		this.account = account;
		this.serverClient = serverClient;
		this.syncResult = syncResult;
		this.defaultBindId = defaultBindId;
		this.excludedSimId = excludedSimId;
	}

	/**
	 * Replaces the whole cache with a fresh map on every call, so it also picks up entries added
	 * since the last load; when an address appears twice, the later row's name wins.
	 */
	private void loadB2cNames() {
		b2cNames = new HashMap();
		Cursor cursor = null;
		try {
			cursor = this.resolver.query(TelephonyUris.B2C_ADDRESS_URI, contactProjection, null, null, null);
			// Placing the cursor before the first row makes the moveToNext loop visit every row,
			// starting with the first.
			cursor.moveToPosition(-1);
			while (cursor.moveToNext()) {
				String address = cursor.getString(0);
				String b2cName = cursor.getString(1);
				b2cNames.put(address, b2cName);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Checks in this order, by messageProjection index: timed (17) and mx status (16) on MIUI
	 * only, then account (14), then type (4). For example, a row with a null account and type 2
	 * passes, while a row whose account differs from this account's name is rejected even if its
	 * type is 1.
	 */
	private boolean isUploadable(Cursor cursor) {
		if (miuiSupported) {
			if (cursor.getLong(17) != 0) {
				CloudSyncLog.logWarn("SmsSyncer", "unSupported timed msg");
				return false;
			}
			int mxType = cursor.getInt(16);
			if (mxType == ExtraTelephony.Mx.get_TYPE_PENDING() || mxType == ExtraTelephony.Mx.get_TYPE_SENT() || mxType == ExtraTelephony.Mx.get_TYPE_WEB()) {
				CloudSyncLog.logWarn("SmsSyncer", "unSupported mx type");
				return false;
			}
		}
		// A null account counts as this account, matching the "IS NULL OR =account" part of the
		// marking selection.
		String account = cursor.getString(14);
		if (account != null && !account.equals(this.account.name)) {
			CloudSyncLog.logWarn("SmsSyncer", "unSupported diff account");
			return false;
		}
		int type = cursor.getInt(4);
		if (type == 1 || type == 2 || type == 5) {
			return true;
		} else {
			CloudSyncLog.logWarn("SmsSyncer", "unSupported sms type");
			return false;
		}
	}

	// Return null for invalid values
	public static ContentValues buildValuesFromJson(ContentResolver resolver, Account account, JSONObject obj)
			throws E2eeException, InterruptedException {
		
		// Source id, deleted flag, marker and account are always set. The message fields further
		// down are filled only when the entry is not deleted or is blocked above NONE_BUT_MUTE.
		// Decryption errors propagate to the caller as E2eeException.
		ContentValues values = new ContentValues();
		
		String source = obj.optString("id");
		String marker = obj.optString("tag");
		int block = obj.optInt("blocked");
		boolean deleted = obj.optBoolean("deleted");

		values.put(ExtraTelephony.Sms.get_SOURCE(), source);
		values.put(ExtraTelephony.Sms.get_DELETED(), deleted);
		values.put(ExtraTelephony.Sms.get_MARKER(), marker);
		values.put(ExtraTelephony.Mms.get_ACCOUNT(), account.name);
		if (miuiSupported && block > ExtraTelephony.FirewallLog.SmsBlockType.get_NONE_BUT_MUTE()) {
			values.put(ExtraTelephony.Sms.get_BLOCK_TYPE(), block);
		}

		// Example: deleted=true with blocked=0 skips this block and returns only the four base
		// values. deleted=true with blocked above NONE_BUT_MUTE builds the full row, and the
		// DELETED value is later overwritten with 0.
		if (!deleted || block > ExtraTelephony.FirewallLog.SmsBlockType.get_NONE_BUT_MUTE()) {
			
			long bindId = MmsSmsUtils.optLongField(obj, "bindId");
			long simId;
			int folder;
			int status;
			long time = MmsSmsUtils.optLongField(obj, "localTime");
			long serverTime = MmsSmsUtils.optLongField(obj, "serverTime");
			String address;
			String addresses;
			int read;
			boolean locked;
			int transport;
			int mxStatus;
			
			// The SIM is looked up from the server bind id through the provider, the reverse of
			// getBindIdForSimId in buildMessageJson.
			simId = MmsSmsUtils.getSimIdForBindId(resolver, bindId);
			
			folder = obj.optInt("folder", 0);
			status = obj.optInt("status", 0);
			TaggedLog.verbose("===start decrypt sms===");
			// An empty decrypted body rejects the whole entry; applyServerResponse then sets the
			// row back to DIRTY.
			String body = MmsSmsUtils.decryptBody(obj.optString("body"), obj.optJSONObject("encryptInfo"));
			if (TextUtils.isEmpty(body)) {
				TaggedLog.error("Empty body for a sms message");
				return null;
			}
			
			address = obj.optString("address");
			addresses = obj.optString("recipients");
			// When the server gives no recipients list, the single address is used for the
			// addresses column.
			if (TextUtils.isEmpty(addresses)) {
				addresses = address;
			}
			
			// The server stores an unread flag, so it is inverted here: unread=true gives read=0.
			read = obj.optBoolean("unread") ? 0 : 1;
			locked = obj.optBoolean("locked");
			transport = obj.optInt("transport");
			mxStatus = obj.optInt("mmStatus");

			values.put(ExtraTelephony.Sms.get_BIND_ID(), bindId);
			values.put(simIdColumn, simId);
			// Mapping for transport 0, by (status, folder): 0/0 gives type 1; 0/1 gives type 2; 1
			// needs folder 1 and gives type 5, status 64 by default; 2 gives type 2 and status 0;
			// 5 needs folder 1 and gives type 6, status 32 by default. Any other status returns
			// null. A positive mmStatus replaces the default provider status in the outgoing
			// cases.
			if (transport == 0) {
				switch (status) {
				case 0:
					if (folder == 0) {
						values.put("type", 1);
						values.put("status", -1);
						if (miuiSupported) {
							values.put(ExtraTelephony.Sms.get_MX_STATUS(), ExtraTelephony.Mx.get_TYPE_COMMON());
						}
					} else if (folder == 1) {
						values.put("type", 2);
						if (mxStatus > 0) {
							values.put("status", mxStatus);
						} else {
							values.put("status", -1);
						}
						if (miuiSupported) {
							values.put(ExtraTelephony.Sms.get_MX_STATUS(), ExtraTelephony.Mx.get_TYPE_COMMON());
						}
					} else {
						TaggedLog.warn("Cannot identify folder=" + folder);
						return null;
					}
					break;
				case 1:
					if (folder != 1) {
						TaggedLog.error("A failed message isn't in sent folder");
						return null;
					}
					values.put("type", 5);
					if (mxStatus > 0) {
						values.put("status", mxStatus);
					} else {
						values.put("status", 64);
					}
					if (miuiSupported) {
						values.put(ExtraTelephony.Sms.get_MX_STATUS(), ExtraTelephony.Mx.get_TYPE_COMMON());
					}
					break;
				case 2:
					// Unlike the other-transport branch, a wrong folder here is only logged and
					// the entry is still accepted.
					if (folder != 1) {
						TaggedLog.error("A delivered message isn't in sent folder");
					}
					values.put("type", 2);
					values.put("status", 0);
					if (miuiSupported) {
						values.put(ExtraTelephony.Sms.get_MX_STATUS(), ExtraTelephony.Mx.get_TYPE_COMMON());
					}
					break;
				case 5:
					if (folder != 1) {
						TaggedLog.warn("sending messages should be in sent folder");
						return null;
					}
					values.put("type", 6);
					if (miuiSupported) {
						values.put(ExtraTelephony.Sms.get_MX_STATUS(), ExtraTelephony.Mx.get_TYPE_WEB());
					}
					if (mxStatus > 0) {
						values.put("status", mxStatus);
					} else {
						values.put("status", 32);
					}
					break;
				default:
					TaggedLog.warn("Cannot identify status=" + status + " for a normal message");
					return null;
				}
			} else {
				// Mapping for any non-zero transport: status 0 with folder 0 or 1 gives type 1 or
				// 2 with the incoming or sent mx type; status 2 needs folder 1 and gives
				// delivered; status 3 gives type 2 with the read mx type whatever the folder.
				// Other statuses return null.
				switch (status) {
				case 0:
					values.put("status", -1);
					if (folder == 0) {
						values.put("type", 1);
						if (miuiSupported) {
							values.put(ExtraTelephony.Sms.get_MX_STATUS(), ExtraTelephony.Mx.get_TYPE_INCOMING());
						}
					} else if (folder == 1) {
						values.put("type", 2);
						if (miuiSupported) {
							values.put(ExtraTelephony.Sms.get_MX_STATUS(), ExtraTelephony.Mx.get_TYPE_SENT());
						}
					} else {
						TaggedLog.warn("Cannot identify folder=" + folder);
						return null;
					}
					break;
				case 2:
					if (folder != 1) {
						TaggedLog.error("A delivered message isn't in sent folder");
						return null;
					}
					values.put("type", 2);
					values.put("status", 0);
					if (miuiSupported) {
						values.put(ExtraTelephony.Sms.get_MX_STATUS(), ExtraTelephony.Mx.get_TYPE_DELIVERED());
					}
					break;
				case 3:
					values.put("status", -1);
					values.put("type", 2);
					if (miuiSupported) {
						values.put(ExtraTelephony.Sms.get_MX_STATUS(), ExtraTelephony.Mx.get_TYPE_READ());
					}
					break;
				default:
					TaggedLog.warn("Cannot identify status=" + status + " for a mx message");
					return null;
				}
			}
			// localTime becomes date and serverTime becomes date_sent, mirroring how
			// buildMessageJson fills those JSON fields.
			values.put("date", time);
			values.put("date_sent", serverTime);
			values.put("body", body);
			values.put("address", address);
			values.put(ExtraTelephony.Sms.get_ADDRESSES(), addresses);
			values.put(ExtraTelephony.Sms.get_DELETED(), 0); // Always zero for new message
			values.put("read", read);
			// seen is set from the same value as read, so a message that was read on the server is
			// not shown as new.
			values.put("seen", read);
			values.put("locked", locked ? 1 : 0);
			// extraInfo is a JSON string inside the entry. A missing favoriteDate defaults to "0",
			// and a malformed extraInfo is logged and leaves favorite date unset without rejecting
			// the message.
			if (miuiSupported && locked && !TextUtils.isEmpty(obj.optString("extraInfo"))) {
				try {
					JSONObject extraInfo = new JSONObject(obj.optString("extraInfo"));
					String favoriteDateString = extraInfo.optString("favoriteDate", "0");
					Long favoriteDate = Long.valueOf(favoriteDateString);
					values.put(ExtraTelephony.Sms.get_FAVORITE_DATE(), favoriteDate);
				} catch (org.json.JSONException e) {
					TaggedLog.error("error parsing extraInfo json");
				}
			}
		}
		return values;
	}
	
	/**
	 * Clears messageIds and appends to it in the same step that appends to the array, so index i
	 * of both refers to the same row. Rows that are not sent get a provider operation that takes
	 * them out of SYNCING. These operations are applied before the array is returned; a failed
	 * batch returns null.
	 */
	public JSONArray buildUploadJson(Cursor cursor, ArrayList messageIds) throws E2eeException, InterruptedException {
		cursor.moveToPosition(-1);

		JSONArray array = new JSONArray();

		messageIds.clear();

		int counter = 0;

		ArrayList updateOperations = new ArrayList();

		// counter counts only rows added to the array, so skipped or marked rows do not use up the
		// ten-item limit.
		while (cursor.moveToNext() && counter < 10) {

			// Rows on the excluded SIM (column 15) are skipped with no state change and stay
			// SYNCING.
			if (cursor.getLong(15) == excludedSimId) {
				continue;
			}

			long messageId = cursor.getLong(0);

			// Three outcomes: sent, deleted because it is deleted but cannot be uploaded, or
			// marked NOT_UPLOADABLE. Each outcome except sending removes the row from the next
			// SYNCING query.
			if (isUploadable(cursor)) {

				JSONObject single = buildMessageJson(cursor);
				if (single != null) {
					CloudSyncLog.logInfo("SmsSyncer", "Uploadable message " + messageId + ". Mark as syncing.");
					// The message id is added together with the JSON object, which keeps
					// messageIds and the array the same length.
					messageIds.add(cursor.getLong(0));
					array.put(single);
					counter += 1;
				} else {
					CloudSyncLog.logError("SmsSyncer", "Invalid message " + messageId + ". Mark as error.");
					// A row that passes isUploadable but cannot be built, for example because of a
					// failed encryption or a missing B2C name, is set to ERROR.
					updateOperations.add(ContentProviderOperation.newUpdate(TelephonyUris.SMS_SYNC_URI)
						.withValue(ExtraTelephony.Sms.get_SYNC_STATE(), ExtraTelephony.MmsSms.get_SYNC_STATE_ERROR())
						.withSelection("sync_state=" + ExtraTelephony.MmsSms.get_SYNC_STATE_SYNCING() + " AND _id=" + messageId, null)
						.build());
				}
			} else if (cursor.getInt(11) != 0) {
				// Deleted message unuploadable, simply remove it from database
				CloudSyncLog.logInfo("SmsSyncer", "Unuploadable deleted message " + messageId + ". Remove from database.");
				// Column 11 is the deleted flag; a deleted row that cannot be uploaded is removed
				// from the provider instead of being kept.
				updateOperations.add(ContentProviderOperation.newDelete(TelephonyUris.SMS_SYNC_URI)
					.withSelection("sync_state=" + ExtraTelephony.MmsSms.get_SYNC_STATE_SYNCING() + " AND _id=" + messageId, null)
					.build());
			} else {
				// This message cannot be uploaded for some reason
				// but it should not cause errors to the sync.
				CloudSyncLog.logInfo("SmsSyncer", "Unuploadable message " + messageId);
				// Marked NOT_UPLOADABLE rather than ERROR, so the row is dropped from later
				// SYNCING pages.
				updateOperations.add(ContentProviderOperation.newUpdate(TelephonyUris.SMS_SYNC_URI)
					.withValue(ExtraTelephony.Sms.get_SYNC_STATE(), ExtraTelephony.MmsSms.get_SYNC_STATE_NOT_UPLOADABLE())
					.withSelection("sync_state=" + ExtraTelephony.MmsSms.get_SYNC_STATE_SYNCING() + " AND _id=" + messageId, null)
					.build());
			}
		}

		// The batch is applied even when it is empty; a null return makes uploadDirtyMessages stop
		// the run.
		try {
			resolver.applyBatch("sms", updateOperations);
		} catch (RemoteException e) {
			TaggedLog.logException(e);
			return null;
		} catch (OperationApplicationException e) {
			TaggedLog.logException(e);
			return null;
		}

		return array;
	}

	// Return null for invalid values
	public JSONObject buildMessageJson(Cursor cursor) throws E2eeException, InterruptedException {
		
		// Builds one request of the form {path, params}. A deleted row that has a server id
		// becomes a delete request with empty params. Every other row, including a deleted row
		// without a server id, becomes a full upload with params.content, in which deleted is sent
		// as a flag.
		boolean deleted = cursor.getInt(11) > 0;
		String id = cursor.getString(1);
		JSONObject params = new JSONObject();

		try {
			String path;
			if (deleted && !TextUtils.isEmpty(id)) {
				// Empty params for a delete operation
				path = String.format("/mic/sms/v3/user/full/%s/delete", id);
			} else {
				int status = 2;
				long bindId = cursor.getLong(2);
				// With no server id, or a bind id that is not positive, the row is sent as new:
				// the bind id comes from the row's SIM, or from defaultBindId when that lookup
				// gives 0. The id is dropped even if it was present. Example: source "", bindId 0
				// and a lookup of 0 send defaultBindId with no "id" field.
				if (TextUtils.isEmpty(id) || bindId <= 0) {
					long simId = cursor.getLong(15);
					bindId = MmsSmsUtils.getBindIdForSimId(resolver, simId);
					if (bindId == 0) {
						bindId = defaultBindId;
					}
					id = null;
				}
				// Reverse of the mapping in buildValuesFromJson; status starts at 2. For the
				// common mx type: type 1 gives folder 0, status 0; type 2 gives folder 1 and keeps
				// status 2 only when the provider status is 0 (status 32 gives 0); type 5 gives
				// folder 1, status 1. Outside MIUI every row is treated as the common type.
				int type = cursor.getInt(4);
				int mxStatus = miuiSupported ? cursor.getInt(16) : ExtraTelephony.Mx.get_TYPE_COMMON();
				int smsStatus = cursor.getInt(8);
				long folder;
				int transport;
				if (mxStatus == ExtraTelephony.Mx.get_TYPE_COMMON()) {
					if (type == 1) {
						folder = 0;
						status = 0;
					} else if (type == 2) {
						folder = 1;
						if (smsStatus != 0) {
							status = 0;
						}
					} else if (type == 5) {
						folder = 1;
						status = 1;
					} else {
						folder = -1;
						status = -1;
					}
					transport = 0;
				} else if (mxStatus == ExtraTelephony.Mx.get_TYPE_INCOMING()) {
					transport = 1;
					folder = 0;
					status = 0;
				} else if (mxStatus == ExtraTelephony.Mx.get_TYPE_DELIVERED()) {
					transport = 1;
					folder = 1;
				} else if (mxStatus == ExtraTelephony.Mx.get_TYPE_READ()) {
					transport = 1;
					folder = 1;
					status = 3;
				} else {
					transport = -1;
					folder = -1;
					status = -1;
				}
				// Any unmatched case sets -1. For example, a common-type row of type 6 gives
				// folder -1, and the row is then marked ERROR by buildUploadJson.
				if (transport == -1 || folder == -1 || status == -1) {
					TaggedLog.warn("Cannot identify message type");
					return null;
				}

				long marker = cursor.getLong(3);
				long time = cursor.getLong(5);
				long serverTime = cursor.getLong(6);
				String body = cursor.getString(7);
				// The snippet is a shortened body and is sent only in encrypted form.
				String snippet = MmsSmsUtils.limitLength(body);
				String address = cursor.getString(9);
				boolean read = cursor.getInt(12) > 0;
				boolean locked = cursor.getInt(13) > 0;
				int blocked = miuiSupported ? cursor.getInt(18) : 0;
				long threadId = cursor.getLong(10);
				String addresses;

				// Recipients come from the thread's addresses; the row's own address is used when
				// there is no positive thread id or the lookup gives null.
				if (threadId > 0) {
					addresses = MmsSmsUtils.getThreadAddresses(resolver, threadId, syncResult);
					if (addresses == null) {
						addresses = address;
					}
				} else {
					addresses = address;
				}

				JSONObject content = new JSONObject();
				if (id != null) {
					content.put("id", id);
				}
				content.put("tag", marker);
				content.put("type", 0);
				content.put("bindId", bindId);
				content.put("folder", folder);
				content.put("status", status);
				content.put("localTime", time);
				content.put("serverTime", serverTime);
				content.put("subject", "");
				// With a key entry, both body and snippet are encrypted and encryptInfo is
				// attached, and an empty result for either rejects the row. Without a key entry,
				// the body is sent as is, with no snippet and no encryptInfo.
				KeyEntry keyEntry = MmsSmsUtils.getKeyEntry();
				String encryptedBody;
				if (keyEntry != null) {
					TaggedLog.verbose("===start encrypt sms===");
					encryptedBody = MmsSmsUtils.encryptBody(body, keyEntry);
					String snippetString = MmsSmsUtils.encryptBody(snippet, keyEntry);
					if (TextUtils.isEmpty(encryptedBody) || TextUtils.isEmpty(snippetString)) {
						TaggedLog.error("Encrypt sms body failed!");
						return null;
					} else {
						content.put("encryptInfo", keyEntry.toJson());
						content.put("snippet", snippetString);
					}
				} else {
					TaggedLog.error("keyEntry sms is null!");
					encryptedBody = body;
				}
				content.put("body", encryptedBody);
				content.put("address", address);
				content.put("unread", !read);
				content.put("locked", locked);
				content.put("recipients", addresses);
				content.put("deleted", deleted);
				content.put("transport", transport);
				// Carries the raw provider status (column 8); buildValuesFromJson reads it back as
				// mmStatus to restore that status on outgoing messages.
				content.put("mmStatus", smsStatus);
				content.put("blocked", blocked);

				if (miuiSupported) {
					// The favorite date (column 20) is sent only for locked rows, which is also
					// the only case where buildValuesFromJson restores it.
					if (locked) {
						long favoriteDate = cursor.getLong(20);
						JSONObject extraInfo = new JSONObject();
						extraInfo.put("favoriteDate", favoriteDate);
						content.put("extraInfo", extraInfo.toString());
					}
					// The map is reloaded when it has not been loaded yet or lacks this address.
					// If the name is still empty after that, the row is rejected, and the loaded
					// map is kept for later rows.
					String b2cNumbers = cursor.getString(19);
					if (!TextUtils.isEmpty(b2cNumbers)) {
						if (b2cNames == null || !b2cNames.containsKey(address)) {
							this.loadB2cNames();
						}
						String b2cName = (String) b2cNames.get(address);
						if (TextUtils.isEmpty(b2cName)) {
							TaggedLog.error("B2C name not found! addr: " + b2cNumbers);
							return null;
						}
						JSONObject b2cInfo = new JSONObject();
						b2cInfo.put("b2cNumbers", b2cNumbers);
						b2cInfo.put("b2cName", b2cName);
						content.put("b2cInfo", b2cInfo.toString());
					}
				}

				// Full uploads all go to one path; the bind id travels inside content.
				path = String.format("/mic/sms/v3.1/user/full", bindId);
				params.put("content", content);
			}

			JSONObject message = new JSONObject();
			message.put("path", path);
			message.put("params", params);
			return message;

		} catch (JSONException e) {
			CloudSyncLog.logError("SmsSyncer", e.getMessage());
			syncResult.stats.numParseExceptions += 1;
			return null;
		} catch (IOException e) {
			CloudSyncLog.logError("SmsSyncer", e.getMessage());
			syncResult.stats.numIoExceptions += 1;
			return null;
		}
	}

	/**
	 * Returns false for a top-level "error", for a parse or provider failure, or for a decryption
	 * failure. It returns true for "ok" and also for any other result string, in which case
	 * nothing is written.
	 */
	public boolean applyServerResponse(JSONObject response, ArrayList messageIds) {
		
		String result;
		int code;
		String description;

		try {
			result = response.optString("result");
			code = response.optInt("code");
			description = response.optString("description");
			
			CloudSyncLog.logInfo("SmsSyncer", "result=" + result + " code=" + code + " description=" + description);

			if (result.equals("ok")) {
				JSONArray respList = response.getJSONObject("data")
						.getJSONArray("list");
				TaggedLog.verbose("Integrating " + respList.length() + " messages...");
				ArrayList operations = new ArrayList();
				int failureCount = 0;
				int deleteCount = 0;
				int updateCount = 0;
				for (int i = 0; i < respList.length(); i++) {
					// Reply items are matched to local rows by position, so reply item i updates
					// the row whose id is messageIds.get(i).
					long messageId = (Long)messageIds.get(i);
					JSONObject item = respList.getJSONObject(i);
					String itemResult = item.optString("result");
					int itemCode = item.optInt("code");
					String itemDesc = item.optString("description");
					CloudSyncLog.logInfo("SmsSyncer", "item id=" + messageId + " result=" + itemResult + " code=" + itemCode + " description=" + itemDesc);
					if (itemResult.equals("ok")) {
						
						// An ok item with an entry rewrites the row with the server's values; an
						// ok item without an entry deletes the local row.
						if (item.getJSONObject("data").has("entry")) {
							JSONObject entry = item.getJSONObject("data")
								.getJSONObject("entry");
							ContentValues messageValues = buildValuesFromJson(resolver, account, entry);
							if (messageValues != null) {
								// The addresses value built from the entry is not written back on
								// this update.
								messageValues.remove(ExtraTelephony.Sms.get_ADDRESSES());
								operations.add(ContentProviderOperation.newUpdate(TelephonyUris.SMS_NO_NOTIFY_URI)
									.withValues(messageValues)
									.withSelection("sync_state=" + ExtraTelephony.MmsSms.get_SYNC_STATE_SYNCING() + " AND _id=" + messageId, null)
									.build());
								updateCount += 1;
								syncResult.stats.numUpdates += 1;
							} else {
								if (entry != null) {
									TaggedLog.debug("exAddress is: " + entry.optString("address") + "exAddresses is: " + entry.optString("recipients"));
								}

								TaggedLog.debug("update message to dirty, message id: " + messageId);
								ContentValues dirtyValue = new ContentValues();
								dirtyValue.put(ExtraTelephony.Sms.get_SYNC_STATE(), ExtraTelephony.MmsSms.get_SYNC_STATE_DIRTY());
								operations.add(ContentProviderOperation.newUpdate(TelephonyUris.SMS_NO_NOTIFY_URI)
									.withValues(dirtyValue)
									.withSelection("sync_state=" + ExtraTelephony.MmsSms.get_SYNC_STATE_SYNCING() + " AND _id=" + messageId, null)
									.build());
							}
						} else {
							CloudSyncLog.logInfo("SmsSyncer", "delete item id " + messageId);
							operations.add(ContentProviderOperation.newDelete(TelephonyUris.SMS_NO_NOTIFY_URI)
								.withSelection("sync_state=" + ExtraTelephony.MmsSms.get_SYNC_STATE_SYNCING() + " AND _id=" + messageId, null)
								.build());
							deleteCount += 1;
							syncResult.stats.numDeletes += 1;
						}
					} else if (itemResult.equals("error")) {
						failureCount += 1;
						syncResult.stats.numSkippedEntries += 1;
						// These two codes mark the row as ERROR, so it is not retried.
						if (itemCode == 10008
								|| itemCode == 20014) {
							CloudSyncLog.logWarn("SmsSyncer", "Parameter error. Setting error flag.");
							ContentValues value = new ContentValues();
							value.put(ExtraTelephony.Sms.get_SYNC_STATE(), ExtraTelephony.MmsSms.get_SYNC_STATE_ERROR());
							operations.add(ContentProviderOperation.newUpdate(TelephonyUris.SMS_NO_NOTIFY_URI)
								.withValues(value)
								.withSelection("sync_state=" + ExtraTelephony.MmsSms.get_SYNC_STATE_SYNCING() + " AND _id=" + messageId, null)
								.build());
						}
						else if (itemCode == 32004) {
							// Raises the need-request-bind-id flag for the context if it is not
							// already set.
							if (!MmsSmsUtils.needRequestBindId(context)) {
								MmsSmsUtils.setNeedRequestBindId(context, true);
							}
							ContentValues value = new ContentValues();
							// On the first 32004 for this id in this instance, the bind id, marker
							// and source are cleared and the row is set to DIRTY, so it is later
							// uploaded as a new message. On a repeat, the row is set to ERROR.
							if (invalidBindIds.contains(messageId)) {
								// The server keeps reporting the bind id as invalid
								CloudSyncLog.logError("SmsSyncer", "Repeated invalid bind id!");
								value.put(ExtraTelephony.Sms.get_SYNC_STATE(), ExtraTelephony.MmsSms.get_SYNC_STATE_ERROR());
							} else {
								invalidBindIds.add(messageId);
								CloudSyncLog.logWarn("SmsSyncer", "Invalid bind id. Resetting bind id.");
								value.put(ExtraTelephony.Sms.get_BIND_ID(), 0);
								value.put(ExtraTelephony.Sms.get_MARKER(), 0);
								value.put(ExtraTelephony.Sms.get_SYNC_STATE(), ExtraTelephony.MmsSms.get_SYNC_STATE_DIRTY());
								value.put(ExtraTelephony.Sms.get_SOURCE(), (String) null);
							}
							operations.add(ContentProviderOperation.newUpdate(TelephonyUris.SMS_NO_NOTIFY_URI)
								.withValues(value)
								.withSelection("sync_state=" + ExtraTelephony.MmsSms.get_SYNC_STATE_SYNCING() + " AND _id=" + messageId, null)
								.build());
						} else {
							// Any other error code sets the row back to DIRTY for a later retry.
							CloudSyncLog.logWarn("SmsSyncer", "Unhandled item error. Setting dirty flag.");
							ContentValues value = new ContentValues();
							value.put(ExtraTelephony.Sms.get_SYNC_STATE(), ExtraTelephony.MmsSms.get_SYNC_STATE_DIRTY());
							operations.add(ContentProviderOperation.newUpdate(TelephonyUris.SMS_NO_NOTIFY_URI)
								.withValues(value)
								.withSelection("sync_state=" + ExtraTelephony.MmsSms.get_SYNC_STATE_SYNCING() + " AND _id=" + messageId, null)
								.build());
						}
					}
				}

				// All item operations are applied in one batch after the loop. An exception thrown
				// while building them, such as a decryption failure, returns before this point, so
				// none of them are applied.
				resolver.applyBatch("sms", operations);
				CloudSyncLog.logInfo("SmsSyncer", "" + updateCount + " updated, " + deleteCount + " deleted and " + failureCount + " skipped.");
			} else if (result.equals("error")) {
				// A top-level error returns false without changing any row, so the page's rows
				// stay SYNCING.
				String reason = response.optString("reason");
				CloudSyncLog.logWarn("SmsSyncer", reason);
				return false;
			}
		} catch (JSONException e) {
			CloudSyncLog.logError("SmsSyncer", e.getMessage());
			syncResult.stats.numParseExceptions += 1;
			return false;
		} catch (RemoteException e) {
			CloudSyncLog.logError("SmsSyncer", e.getMessage());
			return false;
		} catch (OperationApplicationException e) {
			CloudSyncLog.logError("SmsSyncer", e.getMessage());
			return false;
		} catch (E2eeException e) {
			CloudSyncLog.logError("SmsSyncer", "decryptBody get key entry failed, errCode: " + e.code + ", msg: " + e.getMessage());
			return false;
		} catch (InterruptedException e) {
			CloudSyncLog.logError("SmsSyncer", "decryptBody InterruptedException: " + e);
			return false;
		}
		return true;
	}

	/**
	 * Moves matching DIRTY rows to SYNCING once, then loops over pages of SYNCING rows until none
	 * remain on the included SIMs. Only that empty page returns true; an interrupt, query failure,
	 * empty response or rejected reply returns false.
	 */
	public boolean uploadDirtyMessages() {
		CloudSyncLog.logInfo("SmsSyncer", "Start uploading...");
		ContentValues values;
		String selection_clause; 

		values = new ContentValues(1);
		values.put(ExtraTelephony.Sms.get_SYNC_STATE(), ExtraTelephony.MmsSms.get_SYNC_STATE_SYNCING());

		CloudSyncLog.logInfo("SmsSyncer", "simIdExcluded: " + excludedSimId);
		// sqlEscapeString quotes the account name, so it can be placed directly as a string
		// literal in the selection.
		String accountName = DatabaseUtils.sqlEscapeString(account.name);
		if (miuiSupported) {
			selection_clause = simIdColumn + "!=" + excludedSimId +  " AND (" + ExtraTelephony.Sms.get_ACCOUNT() + " IS NULL OR " + ExtraTelephony.Sms.get_ACCOUNT() + "=" + accountName + ") AND " + blockFilter + " AND " + ExtraTelephony.Sms.get_SYNC_STATE() + "=" + ExtraTelephony.MmsSms.get_SYNC_STATE_DIRTY();
		} else {
			selection_clause = simIdColumn + "!=" + excludedSimId +  " AND (" + ExtraTelephony.Sms.get_ACCOUNT() + " IS NULL OR " + ExtraTelephony.Sms.get_ACCOUNT() + "=" + accountName + ") AND " + ExtraTelephony.Sms.get_SYNC_STATE() + "=" + ExtraTelephony.MmsSms.get_SYNC_STATE_DIRTY();
		}

		// The page query below selects only by SIM and SYNCING state, so the account and block
		// filters take effect only through this marking step.
		int rows = resolver.update(TelephonyUris.SMS_SYNC_URI, values, selection_clause, null);
		CloudSyncLog.logInfo("SmsSyncer", "update count: " + rows);

		while (true) {

			// Checked before each page, so an interrupt stops the run between pages rather than in
			// the middle of a batch.
			if (Thread.currentThread().isInterrupted()) {
				TaggedLog.warn("Sync interrupted!");
				return false;
			}

			ArrayList messageIds = new ArrayList();
			
			// "LIMIT 10" is added to the sort order to fetch at most ten rows, newest first.
			Cursor cursor = resolver.query(
					TelephonyUris.SMS_SYNC_URI,
					messageProjection,
					simIdColumn + "!=" + excludedSimId +  " AND " + ExtraTelephony.Sms.get_SYNC_STATE() + "=" + ExtraTelephony.MmsSms.get_SYNC_STATE_SYNCING(),
					null,
					"date DESC LIMIT 10");

			if (cursor == null) {
				CloudSyncLog.logError("SmsSyncer", "Failed to access dirty messages info in database");
				syncResult.stats.numIoExceptions += 1;
				return false;
			}

			String uploadMessageData;
			try {
				TaggedLog.verbose("Got " + cursor.getCount() + " dirty messages from database");
				// Zero SYNCING rows is the normal end of the loop and leads to a true return.
				if (cursor.getCount() == 0) {
					TaggedLog.verbose("No more dirty messages. Normal exit.");
					break;
				}

				TaggedLog.verbose("Making json data for dirty messages...");
				JSONArray uploadArray = buildUploadJson(cursor, messageIds);
				uploadMessageData = uploadArray == null ? null : uploadArray.toString();
			} catch (E2eeException e) {
				CloudSyncLog.logError("SmsSyncer", "encryptBody get key entry failed, errCode: " + e.code + ", msg: " + e.getMessage());
				return false;
			} catch (InterruptedException e) {
				CloudSyncLog.logError("SmsSyncer", "encryptBody InterruptedException: " + e);
				return false;
			}finally {
				// Closed on every path, including the early break and the exception returns.
				cursor.close();
			}

	
			// Null means buildUploadJson could not apply its batch.
			if (uploadMessageData == null) {
				TaggedLog.error("null data string");
				return false;
			}
	
			// No row on this page could be sent, and each has left SYNCING, so the next page is
			// fetched.
			if (uploadMessageData.equals("[]")) {
				TaggedLog.verbose("No uploadable items.");
				continue;
			}

			// Without a response, the rows of this page stay SYNCING.
			String sendResult = MmsSmsUtils.uploadDirtyMessages(account, serverClient, syncResult, uploadMessageData);
			if (TextUtils.isEmpty(sendResult)) {
				CloudSyncLog.logWarn("SmsSyncer", "No response from server. Bail.");
				return false;
			}
			CloudSyncLog.logInfo("SmsSyncer", "Parsing server update for uploaded messages...");
			JSONObject root;
			try {
				root = new JSONObject(sendResult);
			} catch (JSONException e) {
				TaggedLog.logException(e);
				syncResult.stats.numParseExceptions += 1;
				return false;
			}
			// A failed reply ends the run; a successful one moves on to the next page.
			if (!applyServerResponse(root, messageIds))
				return false;
		}
		return true;
	}

	/**
	 * Passes the operations to MmsSmsUtils.applyBatchWithSplit with the "sms" authority and
	 * syncResult; any failure propagates to the caller.
	 */
	public void applyOperations(ArrayList operations) throws OperationApplicationException, RemoteException {
		MmsSmsUtils.applyBatchWithSplit(resolver, "sms", operations, syncResult);
	}
}
