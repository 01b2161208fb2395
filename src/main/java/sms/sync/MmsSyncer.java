/*
 * Two-way MMS sync between the local telephony provider and a cloud rich-media service.
 * syncPendingDownloads pages through rows flagged for download, fetches each stored body through
 * mediaManager and either applies its parts or deletes the row. uploadDirtyMessages first moves
 * dirty rows to SYNCING, then repeatedly takes pages of five. For each page, buildUploadJson and
 * buildUploadEntry turn the rows into JSON entries, uploading bodies first to obtain a file id,
 * and applyUploadResponse writes the server's per-item results back through toContentValues. The
 * instance fields lastErrorType, mediaManager and invalidBindIds carry state between these calls,
 * and useSimId picks the wider column set.
 */
package sms.sync;

import android.accounts.Account;
import android.accounts.NetworkErrorException;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SyncResult;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.Telephony;
import android.text.TextUtils;

import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;

import miui.cloud.provider.ExtraTelephony;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.account.Credentials;
import app.media.CloudSyncLog;
import app.media.MiuiUtils;
import app.richmedia.error.BodyParseException;
import app.richmedia.error.RichMediaAuthException;
import app.net.DataUploadRequest;
import app.net.RichMediaManager;
import app.net.UploadResult;
import text.TextCodec;
import text.TextSegmenter;
import app.util.ByteFormatter;
import network.NetworkChecker;

/**
 * One instance serves a single sync run. syncResult collects counters from every method, and
 * invalidBindIds and mediaManager persist across every page that the instance processes.
 */
public class MmsSyncer {
	private final Context context;
	private final ContentResolver resolver;
	private final long defaultBindId;
	/**
	 * Compared with the subIdColumn value of each row. Rows whose value equals it are never marked
	 * SYNCING, queried or uploaded by uploadDirtyMessages.
	 */
	private final int ownerId;
	private final Account account;
	private final Credentials session;
	/**
	 * Shared counter sink: IO failures, parse failures, updates, deletes and skipped entries from
	 * every method are added here.
	 */
	private final SyncResult syncResult;
	/**
	 * When set and wifi is down, downloads stop with success, and uploads are limited to deletes
	 * of rows that already have a source id.
	 */
	private final boolean wifiOnly;
	/**
	 * Message ids that already got item code 32004 from this instance. A second 32004 for the same
	 * id marks the row ERROR instead of resetting its bind id again.
	 */
	private final HashSet invalidBindIds = new HashSet();

	/**
	 * Computed once per class load. It selects the subscription column name, the longer
	 * projections and every block that reads or writes the mx, timed, date-ms and favorite
	 * columns.
	 */
	private static final boolean useSimId = MiuiUtils.isMiui();
	public static final String subIdColumn = useSimId ? "sim_id" : "sub_id";
	/**
	 * Created lazily on first download or upload and then reused by both directions for the rest
	 * of the run.
	 */
	private RichMediaManager mediaManager;
	/**
	 * Written by loadErrorType and read later by buildUploadEntry for the same row, so it is only
	 * meaningful right after isSupportedMessage has checked a box-4 row.
	 */
	private long lastErrorType = -1;

	public MmsSyncer(Context context, ContentResolver resolver,
			long defaultBindId, int ownerId, Account account,
			Credentials session, SyncResult syncResult, boolean wifiOnly) {

		this.context = context;
		this.resolver = resolver;
		this.defaultBindId = defaultBindId;
		this.ownerId = ownerId;
		this.account = account;
		this.session = session;
		this.syncResult = syncResult;
		this.wifiOnly = wifiOnly;
	}

	/**
	 * Sets the need-download flag to 0 for every id collected since the last flush, then empties
	 * the list. An empty list returns before any update is issued.
	 */
	private void clearDownloadFlags(ArrayList msgIds) {
		if (msgIds.isEmpty()) {
			return;
		}

		ContentValues updateValue = new ContentValues();
		updateValue.put(ExtraTelephony.Mms.get_NEED_DOWNLOAD(), 0);

		// Builds a literal id list, so ids 7 and 9 become the selection "_id IN (7,9)". The
		// selection is passed with null arguments.
		StringBuilder selectionBuilder = new StringBuilder("(");
		long[] selectionArgs = new long[msgIds.size()];
		for (int i = 0; i < msgIds.size(); i++) {
			if (i > 0) {
				selectionBuilder.append(',');
			}
			selectionBuilder.append(String.valueOf(msgIds.get(i)));

			selectionArgs[i] = (Long) msgIds.get(i);
		}
		selectionBuilder.append(')');

		resolver.update(TelephonyUris.MMS_SYNC_URI, updateValue,
				"_id IN " + selectionBuilder, null);
		// Clearing the list keeps the next flush in syncPendingDownloads from re-updating ids that
		// were already handled.
		msgIds.clear();
	}

	/**
	 * Sets lastErrorType to -1 when the pending table cannot be queried, to 0 when the message has
	 * no pending row, and otherwise to err_type. The value stays in the field, and
	 * buildUploadEntry reads it for m-send.req rows in box 4. isSupportedMessage must therefore run on a
	 * row before buildUploadEntry, and only rows in box 4 reload it.
	 */
	private void loadErrorType(long msgId) {
		Cursor errCur;

		lastErrorType = -1;
		// Looks up the pending-send entry for this MMS id. Only the first row's err_type is used.
		errCur = resolver.query(Uri
				.parse("content://mms-sms/pending?protocol=mms&message="
						+ msgId), null, null, null, null);

		if (errCur == null) {

			return;
		}
		try {
			if (!errCur.moveToFirst()) {
				lastErrorType = 0;
				return;
			}

			int errTypeIndex = errCur.getColumnIndex("err_type");
			lastErrorType = errCur.getInt(errTypeIndex);
			TaggedLog.verbose("errtype for " + msgId + " is " + lastErrorType);
		} finally {
			errCur.close();
		}
	}

	/**
	 * Queues removal of the local MMS row by id. The change runs only when syncPendingDownloads
	 * flushes the batch.
	 */
	private void addDeleteOperation(long msgId, ArrayList batch,
			ArrayList links) {
		ContentProviderOperation op = ContentProviderOperation
				.newDelete(Telephony.Mms.CONTENT_URI)
				.withSelection("_id=" + msgId, null).build();

		// The null placeholder makes each delete count toward the links.size() >= 5 flush
		// threshold in syncPendingDownloads.
		links.add(null);
		batch.add(op);
	}

	/**
	 * Downloads the stored body of one message and either saves it as audio or queues operations
	 * for its parts into batch and links. A missing body or any exception caught here other than
	 * an auth failure returns false, and the caller then deletes the local row. An auth failure
	 * and any other exception propagate, and no delete is queued for that row.
	 */
	private boolean fetchAndIntegrateBody(ArrayList batch, ArrayList links,
			long msgId, String fileId, int mxType, String mxExt) throws IOException, NetworkErrorException {
		try {
			// Lazy creation reads MmsSmsUtils.isE2eeOpen() only once, when the first download or
			// upload happens in this instance.
			if (mediaManager == null) {
				mediaManager = new RichMediaManager(context, account,
						MmsSmsUtils.isE2eeOpen());
			}
			// Fetches the stored body by its file id. A null result is treated as missing data,
			// not as an exception.
			byte[] body = mediaManager.download(fileId, "mms");

			if (body == null) {
				CloudSyncLog.logError(TAG, "Fail to download file " + "***");
				return false;
			}

			// Audio bodies are saved directly and add nothing to batch or links. Every other type
			// queues part operations for msgId.
			if (mxType == ExtraTelephony.MxType.get_AUDIO()) {
				MmsBodyBuilder.saveAudioBody(body, mxType, mxExt);
			} else {
				MmsBodyBuilder.addBodyOperations(batch, links, msgId, body,
						true);
			}
			return true;
		} catch (EOFException e) {
			TaggedLog.logException(e);
			syncResult.stats.numIoExceptions++;
		} catch (JSONException e) {
			TaggedLog.logException(e);
			syncResult.stats.numParseExceptions++;
		} catch (RichMediaAuthException e) {
			TaggedLog.logException(e);
			// Wrapping the auth failure as NetworkErrorException makes syncPendingDownloads stop
			// the whole pass and return false, rather than deleting this row.
			throw new NetworkErrorException(e);
		} catch (IllegalArgumentException e) {
			TaggedLog.logException(e);
		}
		return false;
	}

	/**
	 * Column order is fixed: 0 id, 1 file id, and with useSimId also 2 mx type and 3 mx extension.
	 * syncPendingDownloads reads the columns by these indices.
	 */
	private static final String[] downloadProjection = useSimId ? new String[] {
			Telephony.Mms._ID, ExtraTelephony.Mms.get_FILE_ID(),
			ExtraTelephony.Mms.get_MX_TYPE(),
			ExtraTelephony.Mms.get_MX_EXTENSION() } : new String[] {
			Telephony.Mms._ID, ExtraTelephony.Mms.get_FILE_ID() };

	/**
	 * Steps to the next row of the current page. When the page is used up, it closes that cursor
	 * and queries the next page of up to five rows that still need download.
	 */
	private Cursor nextPendingDownload(Cursor c) {
		if (c != null) {
			if (c.moveToNext()) {
				return c;
			} else {
				c.close();
			}
		}

		// The re-query only finds new rows because each processed row has either had its flag
		// cleared or been deleted by the flush that syncPendingDownloads performs on the page's
		// last row.
		c = resolver.query(TelephonyUris.MMS_SYNC_URI, downloadProjection,
				ExtraTelephony.Mms.get_NEED_DOWNLOAD() + "=1 AND "
						+ ExtraTelephony.Mms.get_DELETED() + "=0",
				null, Telephony.Mms.DEFAULT_SORT_ORDER + " LIMIT 5");
		if (c == null) {
			TaggedLog.error("Failed to access mms info in database");
			syncResult.stats.numIoExceptions++;
			return null;
		}

		// No matching rows ends the download loop. The cursor is closed here, so the caller
		// receives null and has nothing to close.
		if (!c.moveToFirst()) {
			c.close();
			return null;
		}

		return c;
	}

	/**
	 * Returns true when no rows remain or when wifi-only mode stops on a missing wifi connection.
	 * It returns false on interrupt, on a network, remote or batch failure, or on an IOException
	 * from the download path.
	 */
	public boolean syncPendingDownloads() {
		ArrayList batch = new ArrayList();
		ArrayList links = new ArrayList();
		ArrayList msgIds = new ArrayList();
		Cursor c = null;
		try {
			while ((c = nextPendingDownload(c)) != null) {
				if (Thread.currentThread().isInterrupted()) {
					TaggedLog.warn("Sync interrupted!");
					return false;
				}

				// Checked before each row, so a wifi loss mid-pass stops at the next row.
				// Operations already queued but not yet flushed are not applied.
				if (wifiOnly && !NetworkChecker.isWifiConnected(context)) {
					CloudSyncLog.logInfo(TAG, "No wifi, bail out.");
					return true;
				}

				// Indices follow downloadProjection. Without useSimId, mxType stays 0 and mxExt
				// stays null.
				long msgId = c.getLong(0);
				String fileId = c.getString(1);
				int mxType = 0;
				String mxExt = null;
				if (useSimId) {
					mxType = c.getInt(2);
					mxExt = c.getString(3);
				}
				// A row with no file id can never be fetched, so it is queued for deletion instead
				// of being retried.
				if (TextUtils.isEmpty(fileId)) {
					CloudSyncLog.logError(TAG, "fileId for " + msgId
							+ " is null or empty");

					addDeleteOperation(msgId, batch, links);
				} else if (fetchAndIntegrateBody(batch, links, msgId, fileId,
						mxType, mxExt)) {
					msgIds.add(msgId);
				} else {
					CloudSyncLog.logWarn(TAG, "Invalid data for " + msgId
							+ ", file id: " + "***");

					addDeleteOperation(msgId, batch, links);
				}

				// Flushes after about five queued links or on the page's last row. Flushing on the
				// last row is required: otherwise the next query in nextPendingDownload would
				// return the same unflushed rows again.
				if (links.size() >= 5 || c.isLast()) {
					MmsBodyBuilder.applyDeleteOperations(resolver, batch,
							links);
					// Flags are cleared only after the batch applies. If the batch throws, the
					// flags stay set and the rows are offered again on a later run.
					clearDownloadFlags(msgIds);
				}
			}
		} catch (IOException e) {
			CloudSyncLog.logError(TAG, e.getMessage());
			syncResult.stats.numIoExceptions++;
			return false;
		} catch (NetworkErrorException e) {
			TaggedLog.logException(e);
			syncResult.stats.numIoExceptions++;
			return false;
		} catch (RemoteException e) {
			TaggedLog.logException(e);
			return false;
		} catch (OperationApplicationException e) {
			TaggedLog.logException(e);
			return false;
		} finally {
			// Closes the cursor when the loop exits through a return or an exception. When the
			// loop ended normally, c is already null.
			if (c != null) {
				c.close();
			}
		}
		return true;
	}

	/**
	 * Index map used throughout: 0 id, 1 source, 2 bind id, 3 marker, 4 message type, 5 date, 6
	 * date sent, 7 subject, 8 subject charset, 9 status, 10 thread, 11 deleted, 12 read, 13
	 * locked, 14 file id, 15 account, 16 box, 17 sub column. With useSimId it adds 18 date ms
	 * part, 19 mx status, 20 timed, 21 block type, 22 mx type, 23 mx extension and 24 favorite
	 * date.
	 */
	private static final String[] syncProjection = useSimId ? new String[] {
			Telephony.Mms._ID, ExtraTelephony.Mms.get_SOURCE(),
			ExtraTelephony.Mms.get_BIND_ID(), ExtraTelephony.Mms.get_MARKER(),
			Telephony.Mms.MESSAGE_TYPE, Telephony.Mms.DATE,
			Telephony.Mms.DATE_SENT, Telephony.Mms.SUBJECT,
			Telephony.Mms.SUBJECT_CHARSET, Telephony.Mms.STATUS,
			Telephony.Mms.THREAD_ID, ExtraTelephony.Mms.get_DELETED(),
			Telephony.Mms.READ, Telephony.Mms.LOCKED,
			ExtraTelephony.Mms.get_FILE_ID(), ExtraTelephony.Mms.get_ACCOUNT(),
			Telephony.Mms.MESSAGE_BOX, subIdColumn,
			ExtraTelephony.Mms.get_DATE_MS_PART(),
			ExtraTelephony.Mms.get_MX_STATUS(), ExtraTelephony.Mms.get_TIMED(),
			ExtraTelephony.Mms.get_BLOCK_TYPE(),
			ExtraTelephony.Mms.get_MX_TYPE(),
			ExtraTelephony.Mms.get_MX_EXTENSION(),
			ExtraTelephony.Mms.get_FAVORITE_DATE() } : new String[] {
			Telephony.Mms._ID, ExtraTelephony.Mms.get_SOURCE(),
			ExtraTelephony.Mms.get_BIND_ID(), ExtraTelephony.Mms.get_MARKER(),
			Telephony.Mms.MESSAGE_TYPE, Telephony.Mms.DATE,
			Telephony.Mms.DATE_SENT, Telephony.Mms.SUBJECT,
			Telephony.Mms.SUBJECT_CHARSET, Telephony.Mms.STATUS,
			Telephony.Mms.THREAD_ID, ExtraTelephony.Mms.get_DELETED(),
			Telephony.Mms.READ, Telephony.Mms.LOCKED,
			ExtraTelephony.Mms.get_FILE_ID(), ExtraTelephony.Mms.get_ACCOUNT(),
			Telephony.Mms.MESSAGE_BOX, subIdColumn };

	/**
	 * Checks a row from syncProjection against every upload rule. For box-4 rows it also reloads
	 * lastErrorType as a side effect, which buildUploadEntry later depends on.
	 */
	private boolean isSupportedMessage(Cursor c) {
		// unsupported timed message
		if (useSimId) {
			long timed = c.getLong(20);
			if (timed != 0L) {
				CloudSyncLog.logWarn(TAG, "unSupported timed mms");
				return false;
			}

			// unsupported mx type
			int mxType = c.getInt(22);
			String mxExt = c.getString(23);
			int isDeleted = c.getInt(11);
			// RED is always rejected. A type above MMS is rejected only when its extension is
			// invalid and the row is not deleted, so deleted rows with such a type still pass this
			// check.
			if ((mxType == ExtraTelephony.MxType.get_RED())
					|| (mxType > ExtraTelephony.MxType.get_MMS()
							&& !MmsBodyBuilder.isValidMxExt(mxExt) && isDeleted == 0)) {
				CloudSyncLog.logWarn(TAG, "unSupported mx type");
				return false;
			}

			int mxStatus = c.getInt(19);
			if (mxStatus == ExtraTelephony.Mx.get_TYPE_PENDING()
					|| mxStatus == ExtraTelephony.Mx.get_TYPE_SENT()) {
				CloudSyncLog.logWarn(TAG, "unSupported mx status");
				return false;
			}
		}

		// Messages of other accounts are not backed up.
		String account = c.getString(15);
		// A null account means the row is not yet tied to any account, and it is accepted.
		if (account != null && !account.equals(this.account.name)) {
			CloudSyncLog.logWarn(TAG, "unSupported diff account");
			return false;
		}

		int type = c.getInt(4);
		// only m-retrieve.conf (132) and m-send.req (128) are backed up
		if (type != 132 && type != 128) {
			CloudSyncLog.logWarn(TAG, "unSupported mms type");
			return false;
		}

		// Box 4 passes only with an error type of at least the generic permanent level. The lookup
		// returns -1 or 0 when nothing is found, which keeps the row out unless those values reach
		// that level. Any other box must be inbox or sent.
		int mmsBox = c.getInt(16);
		if (mmsBox == 4) {
			loadErrorType(c.getLong(0));
			// messages in this box are only backed up after a permanent error
			if (lastErrorType < Telephony.MmsSms.ERR_TYPE_GENERIC_PERMANENT) {
				CloudSyncLog.logWarn(TAG, "error mms type");
				return false;
			}
		} else if (mmsBox != Telephony.Mms.MESSAGE_BOX_INBOX
				&& mmsBox != Telephony.Mms.MESSAGE_BOX_SENT) {
			CloudSyncLog.logWarn(TAG, "unSupported mms box");
			return false;
		}
		return true;
	}

	/**
	 * Turns up to ten rows of the cursor into upload entries. It fills msgIds and pduLinks in the
	 * same order as the returned array, and applyUploadResponse matches response items by that
	 * position. Returns null if the status batch fails.
	 */
	public JSONArray buildUploadJson(Cursor c, ArrayList msgIds,
			ArrayList pduLinks) {
		// Rewinds so the whole cursor is read even if it was moved before.
		c.moveToPosition(-1);
		JSONArray array = new JSONArray();
		msgIds.clear();
		ArrayList cpo = new ArrayList();
		int count = 0;
		while (c.moveToNext() && count < 10) {
			// skip messages of the excluded subscription
			if (c.getLong(17) == ownerId) {
				continue;
			}

			long msgId = c.getLong(0);
			// Every rejected row leaves SYNCING here, deleted rows by removal and others by the
			// NOT_UPLOADABLE state, so the next page query in uploadDirtyMessages does not return
			// them again.
			if (!isSupportedMessage(c)) {
				if (c.getInt(11) != 0) {
					CloudSyncLog.logInfo(TAG, "Unuploadable deleted message "
							+ msgId + ". Remove from database.");
					// The sync_state=SYNCING guard makes the operation do nothing if the row's
					// state changed after it was read, for example back to DIRTY.
					cpo.add(ContentProviderOperation
							.newDelete(TelephonyUris.MMS_SYNC_URI)
							.withSelection(
									"sync_state="
											+ ExtraTelephony.MmsSms.get_SYNC_STATE_SYNCING()
											+ " AND _id=" + msgId, null)
							.build());
				} else {
					TaggedLog.verbose("Unuploadable message " + msgId);
					cpo.add(ContentProviderOperation
							.newUpdate(TelephonyUris.MMS_SYNC_URI)
							.withValue(
									ExtraTelephony.Mms.get_SYNC_STATE(),
									ExtraTelephony.MmsSms.get_SYNC_STATE_NOT_UPLOADABLE())
							.withSelection(
									"sync_state="
											+ ExtraTelephony.MmsSms.get_SYNC_STATE_SYNCING()
											+ " AND _id=" + msgId, null)
							.build());
				}
				continue;
			}

			JSONObject json = buildUploadEntry(c);
			if (json == null) {
				// A supported row whose entry cannot be built, because there is no file id, thread
				// or recipients, or the JSON fails, is marked ERROR so that it drops out of the
				// SYNCING query.
				TaggedLog.error("Invalid message " + msgId + ". Mark as error.");
				cpo.add(ContentProviderOperation
						.newUpdate(TelephonyUris.MMS_SYNC_URI)
						.withValue(ExtraTelephony.Mms.get_SYNC_STATE(),
								ExtraTelephony.MmsSms.get_SYNC_STATE_ERROR())
						.withSelection(
								"sync_state="
										+ ExtraTelephony.MmsSms.get_SYNC_STATE_SYNCING()
										+ " AND _id=" + msgId, null).build());
			} else {
				TaggedLog.verbose("Uploadable message " + msgId
						+ ". Mark as syncing.");
				// Only rows that go into the array are added, so index i of msgIds, pduLinks and
				// the array all refer to the same message.
				msgIds.add(c.getLong(0));
				pduLinks.add(json.optString("pduLink", null));
				array.put(json);
				count++;
			}
		}

		// The status batch is applied even when it is empty. A failure discards the built array
		// and returns null, which makes uploadDirtyMessages stop.
		try {
			resolver.applyBatch("mms", cpo);
		} catch (RemoteException e) {
			TaggedLog.logException(e);
			return null;
		} catch (OperationApplicationException e) {
			TaggedLog.logException(e);
			return null;
		}

		return array;
	}

	/**
	 * Builds the gzip-extension upload body and returns the server file id. It returns "" when no
	 * body could be built and null on any caught failure or an empty id. buildUploadEntry treats
	 * both as "no file id".
	 */
	private String uploadBodyAndGetFileId(long msgId, int mxType, String mxExt) {
		try {
			byte[] buffer;
			// Audio rows are built from the mx type and extension alone, while other rows are
			// built from the message's stored parts by msgId.
			if (mxType == ExtraTelephony.MxType.get_AUDIO()) {
				buffer = MmsBodyBuilder.buildAudioBody(resolver, mxType, mxExt);
			} else {
				buffer = MmsBodyBuilder.buildBody(resolver, msgId, true);
			}
			TaggedLog.verbose("generated "
					+ (buffer == null ? 0 : buffer.length)
					+ " bytes body for msg " + msgId);
			if (buffer != null) {
				TaggedLog.verbose(ByteFormatter.format(buffer) + " for msg "
						+ msgId);
			} else {
				return "";
			}

			DataUploadRequest req = new DataUploadRequest(buffer, "mms", ".gz");
			if (mediaManager == null) {
				mediaManager = new RichMediaManager(context, account,
						MmsSmsUtils.isE2eeOpen());
			}
			UploadResult result = mediaManager.upload(req);
			TaggedLog.verbose("Got fileId=" + result + " for msg " + msgId);

			// A response without a file id is logged as an error, but no counter is incremented
			// for it.
			if (result == null || TextUtils.isEmpty(result.fileId)) {
				CloudSyncLog.logError(TAG, "Got empty file id from media server.");
				return null;
			}
			return result.fileId;
		} catch (IOException e) {
			CloudSyncLog.logError(TAG, e.getMessage());
			syncResult.stats.numIoExceptions++;
		} catch (NetworkErrorException e) {
			CloudSyncLog.logError(TAG, e.getMessage());
			syncResult.stats.numIoExceptions++;
		} catch (BodyParseException e) {
			CloudSyncLog.logError(TAG, e.getMessage());
			syncResult.stats.numIoExceptions++;
		} catch (RichMediaAuthException e) {
			CloudSyncLog.logError(TAG, e.getMessage());
			syncResult.stats.numIoExceptions++;
		} catch (IllegalArgumentException e) {
			CloudSyncLog.logError(TAG, e.getMessage());
			syncResult.stats.numIoExceptions++;
		} catch (JSONException e) {
			CloudSyncLog.logError(TAG, e.getMessage());
			syncResult.stats.numParseExceptions++;
		}
		return null;
	}

	/**
	 * Returns {path, params}. A deleted row that has a source id gets a delete path and empty
	 * params. Any other row gets the full path with params.content describing the message. It
	 * returns null when no file id, bind mapping, type, thread or recipients can be found.
	 */
	public JSONObject buildUploadEntry(Cursor c) {
		boolean isDeleted = c.getInt(11) > 0;
		long msgId = c.getLong(0);
		String fileId = c.getString(14);
		String sourceId = c.getString(1);
		int mxType = 0;
		String mxExt = null;
		if (useSimId) {
			mxType = c.getInt(22);
			mxExt = c.getString(23);
		}

		JSONObject object = new JSONObject();

		String url = null;
		String fileIdbelongsTo = null;
		try {
			if (isDeleted && !TextUtils.isEmpty(sourceId)) {
				url = String.format("/mic/sms/v3/user/full/%s/delete", sourceId);
			} else {
				// A stored file id is reused only if the text before its first dot equals the
				// account name. For example, "acct.42" under account "acct" is kept, while
				// "other.42" or "acct42" with no dot is discarded and the body is uploaded again.
				if (fileId != null) {
					int dot = fileId.indexOf('.');
					if (dot == -1) {
						TaggedLog
								.verbose("Invalid fileId ***, recalculating");
						fileId = null;
					} else {
						fileIdbelongsTo = fileId.substring(0, dot);
						if (!fileIdbelongsTo.equals(account.name)) {
							TaggedLog
									.verbose("fileId *** "
											+ "belongs to another account, recalculating");
							fileId = null;
						}
					}
				}
				if (TextUtils.isEmpty(fileId)) {
					fileId = uploadBodyAndGetFileId(msgId, mxType, mxExt);
				}

				if (TextUtils.isEmpty(fileId)) {
					CloudSyncLog.logError(TAG, "Cannot get a fileId.");
					return null;
				}

				// With no source id or a non-positive bind id, the bind id is looked up from the
				// row's sub id, falling back to defaultBindId when the lookup gives 0. The source
				// id is then dropped, so the entry carries no "id" field.
				long bindId = c.getLong(2);
				if (TextUtils.isEmpty(sourceId) || bindId <= 0) {
					long simId = c.getLong(17);
					bindId = MmsSmsUtils.getBindIdForSimId(resolver, simId);
					if (bindId == 0L) {
						bindId = defaultBindId;
					}
					sourceId = null;
				}

				int msgType = c.getInt(4);
				// Without useSimId every row counts as a common message, so only message types 132
				// and 128 can map.
				int mxStatus = ExtraTelephony.Mx.get_TYPE_COMMON();
				if (useSimId) {
					mxStatus = c.getInt(19);
				}
				int mmStatus = c.getInt(9);
				int type = -1, status = -1;
				long folder = -1;

				// Maps local state to the server's triple. A common message is transport 0 with
				// 132 giving folder 0 and status 0, while 128 gives folder 1. Other mx statuses
				// are transport 1 with folder and status taken from the branch that matches.
				if (mxStatus == ExtraTelephony.Mx.get_TYPE_COMMON()) {
					type = 0;
					switch (msgType) {
					case 132:
						folder = 0;
						status = 0;
						break;

					case 128:
						folder = 1;
						// Status 1 marks a send that failed permanently. It depends on
						// lastErrorType having been loaded for this same row by
						// isSupportedMessage.
						if (c.getInt(16) == 4
								&& lastErrorType >= Telephony.MmsSms.ERR_TYPE_GENERIC_PERMANENT) {
							status = 1;
						} else {
							status = 0;
						}
						break;
					}
				} else if (mxStatus == ExtraTelephony.Mx.get_TYPE_INCOMING()) {
					type = 1;
					folder = 0;
					status = 0;
				} else if (mxStatus == ExtraTelephony.Mx.get_TYPE_DELIVERED()) {
					type = 1;
					folder = 1;
					status = 2;
				} else if (mxStatus == ExtraTelephony.Mx.get_TYPE_READ()) {
					type = 1;
					folder = 1;
					status = 3;
				} else if (mxStatus == ExtraTelephony.Mx.get_TYPE_FAILED()) {
					type = 1;
					folder = 1;
					status = 1;
				}

				// Reached for a common-status row whose type is neither 132 nor 128, or for an mx
				// status that no branch handles.
				if (type == -1 || folder == -1 || status == -1) {
					TaggedLog.warn("Cannot identify message type");
					return null;
				}

				// Combines seconds with the millisecond column, so date 100 and ms part 250 give
				// 100250. toContentValues splits that value back into 100 and 250.
				long localTime = c.getLong(5) * 1000;
				if (useSimId) {
					localTime += c.getLong(18);
				}
				long serverTime = c.getLong(6) * 1000;
				String subject = c.getString(7);
				int subjectCharSet = c.getInt(8);
				// Under useSimId, a non-empty subject is re-encoded with the row's subject charset
				// through TextCodec and TextSegmenter. An empty or null subject is sent as "".
				if (!TextUtils.isEmpty(subject)) {
					if (useSimId)
						subject = new TextSegmenter(subjectCharSet,
								TextCodec.encode(subject)).segment();
				} else {
					subject = "";
				}
				long threadId = c.getLong(10);
				if (threadId <= 0) {
					TaggedLog.error("invalid thread id " + threadId);
					return null;
				}

				// The same thread address string fills both "address" and "recipients". A null
				// result makes the whole entry invalid.
				String recipients = MmsSmsUtils.getThreadAddresses(resolver,
						threadId, syncResult);
				String address = recipients;
				if (recipients == null) {
					TaggedLog.warn("Cannot get thread recipients");
					return null;
				}

				boolean read = c.getInt(12) > 0;
				boolean locked = c.getInt(13) > 0;

				JSONObject content = new JSONObject();
				if (sourceId != null) {
					content.put("id", sourceId);
				}
				// The marker column is sent as "tag", and toContentValues stores the returned
				// "tag" back into the marker column.
				content.put("tag", c.getLong(3));
				content.put("type", 1);
				content.put("bindId", bindId);
				content.put("folder", folder);
				content.put("status", status);
				content.put("localTime", localTime);
				content.put("serverTime", serverTime);
				content.put("subject", subject);
				// The body is always sent empty, because the message content travels separately
				// under the file id in pduLink.
				content.put("body", "");
				content.put("address", address);
				content.put("unread", !read);
				content.put("locked", locked);
				content.put("recipients", recipients);
				content.put("deleted", isDeleted);

				if (useSimId) {
					content.put("mxType", mxType);
					content.put("mxExt", mxExt);
				}

				if (fileId != null) {
					content.put("pduLink", fileId);
				}

				content.put("transport", type);

				content.put("mmStatus", mmStatus);

				// Only locked rows carry extraInfo. It is a JSON object serialized to a string,
				// which toContentValues parses back for favoriteDate.
				if (useSimId) {
					if (locked) {
						JSONObject extraInfo = new JSONObject();
						long favoriteDate = c.getLong(24);
						extraInfo.put("favoriteDate", favoriteDate);
						content.put("extraInfo", extraInfo.toString());
					}

					url = String.format("/mic/sms/v3.1/user/full", bindId);
				} else {
					url = String.format("/mic/sms/v3.1/user/full", bindId);
				}
				object.put("content", content);
			}

			JSONObject entry = new JSONObject();
			entry.put("path", url);
			entry.put("params", object);
			return entry;
		} catch (JSONException e) {
			TaggedLog.logException(e);
			syncResult.stats.numParseExceptions++;
			return null;
		} catch (IOException e) {
			CloudSyncLog.logError(TAG, e.getMessage());
			syncResult.stats.numIoExceptions++;
		}
		return null;
	}

	/**
	 * A deleted entry sets only source, deleted, marker and account. Returns null for a status and
	 * folder pair it cannot map, and applyUploadResponse then marks the row ERROR.
	 */
	public ContentValues toContentValues(JSONObject entry, String fileId,
			long msgId) {
		// Source, deleted, marker and account are written for every entry, so even a deleted entry
		// updates those four columns.
		ContentValues contentValues = new ContentValues();

		String sourceId = entry.optString("id");
		String rawBindId = entry.optString("tag");
		boolean deleted = entry.optBoolean("deleted");
		contentValues.put(ExtraTelephony.Mms.get_SOURCE(), sourceId);
		contentValues.put(ExtraTelephony.Mms.get_DELETED(), deleted);
		contentValues.put(ExtraTelephony.Mms.get_MARKER(), rawBindId);
		contentValues.put(ExtraTelephony.Mms.get_ACCOUNT(), account.name);

		if (!deleted) {
			// The bind id is mapped back to a local sub id, and both are written.
			long bindId = MmsSmsUtils.optLongField(entry, "bindId");
			long simId = MmsSmsUtils.getSimIdForBindId(resolver, bindId);
			int box = 0, msgType = 0, status = 0;

			int folder = entry.optInt("folder", 0);
			status = entry.optInt("status", 0);
			long localTime = MmsSmsUtils.optLongField(entry, "localTime");
			long serverTime = MmsSmsUtils.optLongField(entry, "serverTime");
			String subject = entry.optString("subject");
			String fileIds = entry.optString("pduLink");
			int mxType = entry.optInt("mxType", 0);
			String mxExt = entry.optString("mxExt", null);

			// Re-reads the subject's UTF-8 bytes as ISO-8859-1, giving one char per byte. If that
			// charset is unavailable, the subject becomes null and is stored as "".
			if (useSimId) {
				// Force convert subject to charset ISO8859-1.
				byte[] bytes = subject.getBytes(Charset.forName("UTF-8"));
				try {
					subject = new String(bytes, "iso-8859-1");
				} catch (UnsupportedEncodingException e) {
					TaggedLog.logException(e);
					syncResult.stats.numParseExceptions++;
					subject = null;
				}
			}

			String address = entry.optString("recipients");
			boolean unread = entry.optBoolean("unread");
			boolean locked = entry.optBoolean("locked");
			int transport = entry.optInt("transport");
			int mmStatus = entry.optInt("mmStatus");

			contentValues.put(ExtraTelephony.Mms.get_BIND_ID(), bindId);
			contentValues.put(subIdColumn, simId);
			// transport 0 is a normal mms, anything else an mx message
			if (transport == 0) {
				if (status == 0) {
					if (folder == 0) {
						box = Telephony.Mms.MESSAGE_BOX_INBOX;
						msgType = 132;
						if (useSimId)
							contentValues.put(ExtraTelephony.Mms.get_MX_STATUS(),
									ExtraTelephony.Mx.get_TYPE_COMMON());
					} else {
						box = Telephony.Mms.MESSAGE_BOX_SENT;
						msgType = 128;
						// The server's mmStatus is written only when it is positive, so a 0 leaves
						// the local status column unchanged.
						if (mmStatus > 0) {
							contentValues.put(Telephony.Mms.STATUS, mmStatus);
						}
						if (useSimId)
							contentValues.put(ExtraTelephony.Mms.get_MX_STATUS(),
									ExtraTelephony.Mx.get_TYPE_COMMON());
					}
				} else if (status == 1) {
					if (folder == 1) {
						// This reverses the upload side, where a box-4 row with a permanent error
						// was sent as folder 1, status 1. Under useSimId the permanent error type
						// is restored so isSupportedMessage accepts it again.
						box = 4;
						msgType = 128;
						if (mmStatus > 0) {
							contentValues.put(Telephony.Mms.STATUS, mmStatus);
						}
						if (useSimId) {
							contentValues.put(ExtraTelephony.Mms.get_MX_STATUS(),
									ExtraTelephony.Mx.get_TYPE_COMMON());
							contentValues.put(ExtraTelephony.Mms.get_ERROR_TYPE(),
									Telephony.MmsSms.ERR_TYPE_GENERIC_PERMANENT);
						}
					} else {
						TaggedLog.warn("Cannot identify folder=" + folder
								+ " for a failed normal message");
						return null;
					}
				} else if (status == 2) {
					TaggedLog.warn("does not support delivered normal message yet.");
					// stored as a sent normal message
					if (folder == 1) {
						box = Telephony.Mms.MESSAGE_BOX_SENT;
						msgType = 128;
						if (useSimId)
							contentValues.put(ExtraTelephony.Mms.get_MX_STATUS(),
									ExtraTelephony.Mx.get_TYPE_COMMON());
					} else {
						TaggedLog.warn("Cannot identify folder=" + folder
								+ " for a delivered normal message");
						return null;
					}
				} else {
					TaggedLog.warn("Cannot identify status=" + status
							+ " for a normal message");
					return null;
				}
			}
			else {
				// Mx-message mapping: status 0 maps to incoming or sent by folder. Statuses 1 and
				// 2 require folder 1 and map to sent with a failed or delivered mx status. Any
				// other status returns null.
				if (status == 0) {
					if (folder == 0) {
						box = Telephony.Mms.MESSAGE_BOX_INBOX;
						msgType = 132;
						if (useSimId)
							contentValues.put(ExtraTelephony.Mms.get_MX_STATUS(),
									ExtraTelephony.Mx.get_TYPE_INCOMING());
					} else {
						box = Telephony.Mms.MESSAGE_BOX_SENT;
						msgType = 128;
						if (useSimId)
							contentValues.put(ExtraTelephony.Mms.get_MX_STATUS(),
									ExtraTelephony.Mx.get_TYPE_SENT());
					}
				} else if (status == 1) {
					if (folder == 1) {
						box = Telephony.Mms.MESSAGE_BOX_SENT;
						msgType = 128;
						if (useSimId)
							contentValues.put(ExtraTelephony.Mms.get_MX_STATUS(),
									ExtraTelephony.Mx.get_TYPE_FAILED());
					} else {
						TaggedLog.warn("Cannot identify folder=" + folder
								+ " for a failed mx message");
						return null;
					}
				} else if (status == 2) {
					if (folder == 1) {
						box = Telephony.Mms.MESSAGE_BOX_SENT;
						msgType = 128;
						if (useSimId)
							contentValues.put(ExtraTelephony.Mms.get_MX_STATUS(),
									ExtraTelephony.Mx.get_TYPE_DELIVERED());
					} else {
						TaggedLog.warn("Cannot identify folder=" + folder
								+ " for a delivered mx message");
						return null;
					}
				} else {
					TaggedLog.warn("Cannot identify status=" + status
							+ " for a mx message");
					return null;
				}
			}
			contentValues.put(Telephony.Mms.MESSAGE_BOX, box);
			contentValues.put(Telephony.Mms.MESSAGE_TYPE, msgType);

			// Splits milliseconds into seconds and a remainder. For example, 100250 gives date 100
			// and ms part 250, and the ms part is written only under useSimId.
			contentValues.put(Telephony.Mms.DATE, localTime / 1000L);
			if (useSimId)
				contentValues
						.put(ExtraTelephony.Mms.get_DATE_MS_PART(), localTime % 1000L);
			contentValues.put(Telephony.Mms.DATE_SENT, serverTime / 1000L);
			if (TextUtils.isEmpty(fileIds)) {
				contentValues.put(ExtraTelephony.Mms.get_FILE_ID(), "");
			} else {
				contentValues.put(ExtraTelephony.Mms.get_FILE_ID(), fileIds);
			}

			// A non-empty subject is stored with charset 106. An empty one is stored as "" with a
			// null charset.
			if (TextUtils.isEmpty(subject)) {
				contentValues.put(Telephony.Mms.SUBJECT, "");
				contentValues.put(Telephony.Mms.SUBJECT_CHARSET, (Integer) null);
			} else {
				contentValues.put(Telephony.Mms.SUBJECT, subject);
				contentValues.put(Telephony.Mms.SUBJECT_CHARSET, 106);
			}
			contentValues.put(ExtraTelephony.Mms.get_ADDRESSES(), address);
			contentValues.put(ExtraTelephony.Mms.get_DELETED(), 0);
			// Read and seen are both set from the inverse of "unread".
			contentValues.put(Telephony.Mms.READ, unread ? 0 : 1);
			// seen is kept equal to read
			contentValues.put(Telephony.Mms.SEEN, unread ? 0 : 1);
			contentValues.put(Telephony.Mms.LOCKED, locked ? 1 : 0);

			contentValues.put(Telephony.Mms.CONTENT_TYPE,
					"application/vnd.wap.multipart.related");

			// Only AUDIO and NONE_MX types are written back, with a missing extension stored as
			// SQL null. Other mx types leave the local columns unchanged.
			if (useSimId) {
				if (mxType == ExtraTelephony.MxType.get_AUDIO()
						|| mxType == ExtraTelephony.MxType.get_NONE_MX()) {
					contentValues.put(ExtraTelephony.Mms.get_MX_TYPE(), mxType);
					if (!TextUtils.isEmpty(mxExt)) {
						contentValues.put(ExtraTelephony.Mms.get_MX_EXTENSION(), mxExt);
					} else {
						contentValues.putNull(ExtraTelephony.Mms.get_MX_EXTENSION());
					}
				}

				// favoriteDate defaults to "0" when absent. A malformed extraInfo is logged and
				// skipped without failing the entry.
				if (locked && !TextUtils.isEmpty(entry.optString("extraInfo"))) {
					Long extraInfoLong = null;
					try {
						JSONObject extraInfo = new JSONObject(
								entry.optString("extraInfo"));
						extraInfoLong = Long.valueOf(extraInfo.optString(
								"favoriteDate", "0"));
						contentValues.put(ExtraTelephony.Mms.get_FAVORITE_DATE(),
								extraInfoLong);
					} catch (JSONException e) {
						TaggedLog.error("error parsing extraInfo json");
					}
				}
			}
		}

		return contentValues;
	}

	/**
	 * Applies all per-item results in one batch. Returns false on a top-level "error", on an item
	 * error with an unhandled code, or on a parse or batch failure. Any other result string
	 * returns true with no changes.
	 */
	public boolean applyUploadResponse(JSONObject res, ArrayList msgIds,
			ArrayList pduLinks) {
		try {
			String result = res.optString("result");
			int status = res.optInt("code");
			String description = res.optString("description");
			TaggedLog
					.verbose("result=" + result + " code=" + status + " description="
							+ description);

			// A result that is neither "ok" nor "error" falls through to return true.
			if (result.equals("ok")) {
				JSONObject data = res.getJSONObject("data");
				JSONArray entries = data.getJSONArray("list");
				int deleted = 0, updated = 0, skipped = 0;
				boolean retryLater = false;
				TaggedLog.verbose("Integrating " + entries.length()
						+ " messages...");
				ArrayList batch = new ArrayList();
				for (int i = 0; i < entries.length(); i++) {
					// Item i is matched to msgIds.get(i), so the server list must keep the order
					// of the array that buildUploadJson produced.
					long id = (Long) msgIds.get(i);
					JSONObject entry = entries.getJSONObject(i);
					String itemResult = entry.optString("result");
					int itemStatus = entry.optInt("code");
					String itemDescription = entry.optString("description");
					CloudSyncLog.logInfo(TAG, "item id=" + id + " result=" + itemResult
							+ " code=" + itemStatus + " description="
							+ itemDescription);

					if (itemResult.equals("ok")) {
						// An item with data.entry updates the local row with the server's values.
						// An item without one deletes the local row.
						if (entry.getJSONObject("data").has("entry")) {
							ContentValues values = toContentValues(entry
									.getJSONObject("data")
									.getJSONObject("entry"), (String) pduLinks
									.get(i), id);
							if (values == null) {
								values = new ContentValues();
								values.put(ExtraTelephony.Mms.get_SYNC_STATE(),
										ExtraTelephony.MmsSms.get_SYNC_STATE_ERROR());
							}
							// Writes go through the no-notify URI and carry the SYNCING guard, so
							// a row that changed state during the upload is left alone.
							batch.add(ContentProviderOperation
									.newUpdate(
											TelephonyUris.MMS_NO_NOTIFY_URI)
									.withValues(values)
									.withSelection(
											"sync_state="
													+ ExtraTelephony.MmsSms
															.get_SYNC_STATE_SYNCING()
													+ " AND _id=" + id,
											null).build());
							updated++;
							syncResult.stats.numUpdates++;
						} else {
							CloudSyncLog.logInfo(TAG, "delete item id " + id);
							batch.add(ContentProviderOperation
									.newDelete(
											TelephonyUris.MMS_NO_NOTIFY_URI)
									.withSelection(
											"sync_state="
													+ ExtraTelephony.MmsSms
															.get_SYNC_STATE_SYNCING()
													+ " AND _id=" + id,
											null).build());

							deleted++;
							syncResult.stats.numDeletes++;
						}
					} else if (itemResult.equals("error")) {
						skipped++;
						syncResult.stats.numSkippedEntries++;
						// Codes 10008 and 20014 mark the row ERROR. Codes other than these and
						// 32004 queue nothing, so the row stays SYNCING and the pass ends.
						if (itemStatus == 10008 || itemStatus == 20014) {
							CloudSyncLog.logWarn(TAG,
									"Parameter error. Setting error flag.");
							ContentValues values = new ContentValues();
							values.put(ExtraTelephony.Mms.get_SYNC_STATE(),
									ExtraTelephony.MmsSms.get_SYNC_STATE_ERROR());
							batch.add(ContentProviderOperation
									.newUpdate(
											TelephonyUris.MMS_NO_NOTIFY_URI)
									.withValues(values)
									.withSelection(
											"sync_state="
													+ ExtraTelephony.MmsSms
															.get_SYNC_STATE_SYNCING()
													+ " AND _id=" + id, null)
									.build());
						} else if (itemStatus == 32004) {
							// Code 32004 also sets the persistent flag that asks for bind ids to
							// be requested again.
							if (!MmsSmsUtils.needRequestBindId(context)) {
								MmsSmsUtils.setNeedRequestBindId(context, true);
							}
							ContentValues values = new ContentValues();
							if (invalidBindIds.contains(id)) {
								CloudSyncLog.logError(TAG,
										"Repeated invalid bind id!");
								values.put(ExtraTelephony.Mms.get_SYNC_STATE(),
										ExtraTelephony.MmsSms.get_SYNC_STATE_ERROR());
							} else {
								invalidBindIds.add(id);
								CloudSyncLog.logWarn(TAG,
										"Invalid bind id. Resetting bind id.");
								// Clearing the bind id, marker and source and setting DIRTY makes
								// the next uploadDirtyMessages run send the row again as new. On
								// that run, buildUploadEntry looks up a fresh bind id, because the
								// stored one is now 0.
								values.put(ExtraTelephony.Mms.get_BIND_ID(), 0);
								values.put(ExtraTelephony.Mms.get_MARKER(), 0);
								values.put(ExtraTelephony.Mms.get_SYNC_STATE(),
										ExtraTelephony.MmsSms.get_SYNC_STATE_DIRTY());
								values.put(ExtraTelephony.Mms.get_SOURCE(), (String) null);
							}
							batch.add(ContentProviderOperation
									.newUpdate(
											TelephonyUris.MMS_NO_NOTIFY_URI)
									.withValues(values)
									.withSelection(
											"sync_state="
													+ ExtraTelephony.MmsSms
															.get_SYNC_STATE_SYNCING()
													+ " AND _id=" + id, null)
									.build());
						} else {
							retryLater = true;
						}
					}
				}

				// All item operations apply together. A batch failure is caught below and returns
				// false, and the rows stay SYNCING.
				resolver.applyBatch("mms", batch);

				CloudSyncLog.logInfo(TAG, updated + " updated, " + deleted
						+ " deleted and " + skipped + " skipped.");

				// An unhandled item code stops the page loop after the other items are applied, so
				// the caller does not re-query rows still in SYNCING.
				if (retryLater) {
					return false;
				}

			} else if (result.equals("error")) {
				CloudSyncLog.logWarn(TAG, res.optString("reason"));
				return false;
			}

			return true;
		} catch (JSONException e) {
			CloudSyncLog.logError(TAG, e.getMessage());
			syncResult.stats.numParseExceptions++;
		} catch (RemoteException e) {
			CloudSyncLog.logError(TAG, e.getMessage());
		} catch (OperationApplicationException e) {
			CloudSyncLog.logError(TAG, e.getMessage());
		}

		return false;
	}

	private static final String TAG = "MmsSyncer";

	/**
	 * Returns true only when a page query finds no SYNCING rows left. Any query, build, network,
	 * parse or response failure, or an interrupt, returns false.
	 */
	public boolean uploadDirtyMessages() {
		TaggedLog.verbose("Start uploading...");
		{
			// Moves every eligible DIRTY row to SYNCING once, before paging. Eligible means not
			// the excluded sub id and having no account or this account, plus a block type at or
			// below NONE_BUT_MUTE under useSimId. Rows that become DIRTY during the loop wait for
			// the next run.
			ContentValues values = new ContentValues(1);
			values.put(ExtraTelephony.Mms.get_SYNC_STATE(),
					ExtraTelephony.MmsSms.get_SYNC_STATE_SYNCING());
			String selection;
			if (useSimId) {
				// The account name is escaped with DatabaseUtils.sqlEscapeString because it is
				// placed directly into the SQL text.
				selection = subIdColumn + "!=" + ownerId + " AND (" + ExtraTelephony.Sms.get_ACCOUNT()
						+ " IS NULL OR " + ExtraTelephony.Sms.get_ACCOUNT() + "="
						+ DatabaseUtils.sqlEscapeString(this.account.name) + ") AND "
						+ ExtraTelephony.Mms.get_BLOCK_TYPE() + "<="
						+ ExtraTelephony.FirewallLog.SmsBlockType.get_NONE_BUT_MUTE() + " AND "
						+ ExtraTelephony.Mms.get_SYNC_STATE()
						+ "=" + ExtraTelephony.MmsSms.get_SYNC_STATE_DIRTY();
			} else {
				selection = subIdColumn + "!=" + ownerId + " AND (" + ExtraTelephony.Sms.get_ACCOUNT()
						+ " IS NULL OR " + ExtraTelephony.Sms.get_ACCOUNT() + "="
						+ DatabaseUtils.sqlEscapeString(this.account.name) + ") AND "
						+ ExtraTelephony.Mms.get_SYNC_STATE()
						+ "=" + ExtraTelephony.MmsSms.get_SYNC_STATE_DIRTY();
			}

			resolver.update(TelephonyUris.MMS_SYNC_URI, values, selection, null);
		}

		// Evaluated once, so a change in wifi during the loop does not widen or narrow the
		// selection.
		boolean wifiOnlyEffect = false;
		if (wifiOnly && !NetworkChecker.isWifiConnected(context)) {
			wifiOnlyEffect = true;
		}
		String selection = subIdColumn + "!=" + ownerId + " AND "
				+ ExtraTelephony.Mms.get_SYNC_STATE() + "="
				+ ExtraTelephony.MmsSms.get_SYNC_STATE_SYNCING();
		String order = "";
		if (wifiOnlyEffect) {
			TaggedLog.verbose("Wifi-only check: upload delete only");
			// Deletes of rows that already have a source id need no body upload, so they are the
			// only rows sent without wifi.
			selection += " AND " + ExtraTelephony.Mms.get_DELETED() + "=1 AND "
					+ ExtraTelephony.Mms.get_SOURCE() + " IS NOT NULL";
		} else {
			TaggedLog.verbose("Wifi-only check: upload all");
		}
		if (useSimId) {
			order = Telephony.Mms.DATE + " DESC, date_ms_part DESC";
		} else {
			order = Telephony.Mms.DATE + " DESC";
		}
		// Each pass takes the newest five SYNCING rows. Every row in the page leaves SYNCING
		// through buildUploadJson or applyUploadResponse, so the next query returns the following
		// rows.
		order += " LIMIT 5";
		while (true) {
			if (Thread.currentThread().isInterrupted()) {
				TaggedLog.warn("Sync interrupted!");
				return false;
			}

			ArrayList msgIds = new ArrayList();
			ArrayList pduLinks = new ArrayList();
			Cursor c = resolver.query(TelephonyUris.MMS_SYNC_URI,
					syncProjection, selection, null, order);
			if (c == null) {
				CloudSyncLog.logError(TAG, "Failed to access dirty messages info in database");
				syncResult.stats.numIoExceptions++;
				return false;
			}
			String s;
			try {
				TaggedLog.verbose("Got " + c.getCount() + " dirty messages from database");
				if (c.getCount() == 0) {
					TaggedLog.verbose("No more dirty messages. Normal exit.");
					return true;
				}
				TaggedLog.verbose("Making json data for dirty messages...");
				// The cursor is closed before the network call, because only the JSON string and
				// the two id lists are needed afterwards.
				JSONArray data = buildUploadJson(c, msgIds, pduLinks);
				s = data == null ? null : data.toString();
			} finally {
				c.close();
			}

			if (s == null) {
				TaggedLog.error("null data string");
				return false;
			}

			// No row on this page could be sent, and each has left SYNCING, so the next page is
			// fetched.
			if (s.equals("[]")) {
				TaggedLog.verbose("No uploadable items.");
				continue;
			}

			// Sends the JSON array text and returns the response body. A null or empty response
			// ends the run with false.
			s = MmsSmsUtils.uploadDirtyMessages(this.account, this.session,
					this.syncResult, s);
			if (TextUtils.isEmpty(s)) {
				TaggedLog.warn("No response from server. Bail.");
				return false;
			}

			TaggedLog.verbose("Parsing server update for uploaded messages...");
			JSONObject res;
			try {
				res = new JSONObject(s);
			} catch (JSONException e) {
				TaggedLog.logException(e);
				syncResult.stats.numParseExceptions++;
				return false;
			}

			// The same msgIds and pduLinks built for this page are passed, keeping the positional
			// match between request and response.
			if (!applyUploadResponse(res, msgIds, pduLinks)) {
				return false;
			}
		}
	}

	/**
	 * Applies remote-deletion operations to the MMS authority, letting
	 * MmsSmsUtils.applyBatchWithSplit divide a large list and record results in syncResult.
	 */
	public void deleteRemoteMessages(ArrayList deletes)
			throws OperationApplicationException, RemoteException {
		MmsSmsUtils.applyBatchWithSplit(resolver, "mms",
				deletes, syncResult);
	}
}
