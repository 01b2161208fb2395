/*
 * Turns server replies into the sync package's result objects. requestServerWithBody sends a GET
 * or POST through HttpClient and wraps the JSON reply in an ApiResponse. Network failures and HTTP
 * status failures become error ApiResponses, and other failures are thrown as SyncException. The
 * static parse methods take that ApiResponse and build a typed result. On success they copy the
 * status fields and read their payload from data. On failure they copy the same fields and leave
 * the payload empty. parseRecord is shared by the upload, get and download parsers, and the class
 * holds no state.
 */
package app.sync2;

import android.util.Log;

import app.richmedia.error.HttpStatusException;

import http.HttpClient;

import network.NetworkErrors;

import app.cloud.AssetParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import sync.BaseResult;
import sync.ChangesRequest;
import sync.ConflictPolicy;
import sync.GetRequest;
import sync.RecordStatus;
import sync.ResultCode;
import sync.SyncException;
import sync.SyncRecord;
import sync.SyncRequest;
import sync.UploadBatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//http解析服务器返回 解析成sync包的结构

//utils声明为abstract就无法实例化 只能调用static方法
public abstract class ResponseParser {
    /**
     * Maps the server's numeric code to a ResultCode. Only 0 yields OK. Any code not listed,
     * including negative ones, falls through to UNRETRIABLE_ERROR. For example, 10011 gives
     * RETRIABLE_ERROR and 12345 gives UNRETRIABLE_ERROR.
     */
    public static ResultCode toResultCode(int code) {
        //按code值 划分结果
        switch (code) {
            case 0:
                return ResultCode.OK;
            case 10001:
            case 10011:
                return ResultCode.RETRIABLE_ERROR;
            case 10008:
                return ResultCode.UNRETRIABLE_ERROR;
            case 52000:
                return ResultCode.NEED_RESYNC;

            case 50002:
                return ResultCode.RETRIABLE_ERROR;
            case 50003:
                return ResultCode.UNRETRIABLE_ERROR;
            case 50017:
                return ResultCode.UNRETRIABLE_ERROR;
            case 53000:
            case 10009:
                return ResultCode.RETRIABLE_ERROR;

            case 40000:
            case 40001:
            case 40002:
            case 40003:
            case 40004:
            case 40006:
            case 40005:
                return ResultCode.UNRETRIABLE_ERROR;
        }

        // Fallback for every code not matched by a case above.
        return ResultCode.UNRETRIABLE_ERROR;
    }

    //调用服务器api
    public static ApiResponse requestServerWithBody(boolean isGet, String url, Map<String, String> header, Map<String, String> body) {
        // This is never null on a normal return: the try only finishes after assigning it, and
        // each catch either assigns it or throws.
        ApiResponse result = null;

        try {
            Log.v("Pdc4Utils", "requestServer started at " + url + "  isGet : " + isGet);

            String data = null;
            if (isGet) {
                data = HttpClient.get(url, header, body, null);
            } else {
                data = HttpClient.post(url, header, body, null);
            }
            // A body that is not a JSON object raises JSONException, which is caught below and
            // rethrown as SyncException.
            JSONObject dataJson = new JSONObject(data);

            //解析
            result = new ApiResponse(dataJson);

            // success is false whenever the envelope's code maps to anything but OK; the raw body
            // is logged for diagnosis.
            if (!result.success) {
                Log.w("Pdc4Utils", "Got error: " + data);
            }
        } catch (UnsupportedEncodingException e) {
            Log.e("Pdc4Utils", "requestServer error", e);
            throw new SyncException("requestServer error:" + e);
        } catch (IllegalBlockSizeException e) {
            Log.e("Pdc4Utils", "requestServer error", e);
            throw new SyncException("requestServer error:" + e);
        } catch (BadPaddingException e) {
            Log.e("Pdc4Utils", "requestServer error", e);
            throw new SyncException("requestServer error:" + e);
        } catch (IOException e) {
            Log.e("Pdc4Utils", "requestServer error", e);
            // Only IOExceptions classified as network errors become a retriable response, with a
            // delay of 5 * 60 * 1000 = 300000 ms. Any other IOException is thrown.
            if (NetworkErrors.isNetworkError(e)) {
                result = new ApiResponse();

                result.success = false;
                result.status = ResultCode.RETRIABLE_ERROR;
                result.retryDelayMs = 5 /*min*/ * 60 /*sec*/ * 1000;
            } else {
                throw new SyncException("requestServer error:" + e);
            }
        } catch (HttpStatusException e) {
            Log.e("Pdc4Utils", "requestServer error:" + e.getStatusCode(), e);

            // Responses built here keep code at 0 and data at null, so callers must read status
            // and success rather than code.
            result = new ApiResponse();
            switch (e.getStatusCode()) {
                // Authentication statuses get AUTH_FAILED with no retry delay set.
                case 401:
                case 403:
                    result.success = false;
                    result.status = ResultCode.AUTH_FAILED;

                    break;
                // 500 is retried after a fixed 300000 ms, while 503 takes the delay carried by the
                // exception.
                case 500:
                    result.success = false;
                    result.status = ResultCode.RETRIABLE_ERROR;
                    result.retryDelayMs = 5 /*min*/ * 60 /*sec*/ * 1000;

                    break;
                case 503:
                    result.success = false;
                    result.status = ResultCode.RETRIABLE_ERROR;
                    result.retryDelayMs = e.retryDelayMs;

                    break;
                // Any other HTTP status is final, and the exception message becomes the
                // description.
                default:
                    result.success = false;
                    result.status = ResultCode.UNRETRIABLE_ERROR;
                    result.description = e.getMessage();
            }

        } catch (JSONException e) {
            // This also covers a reply without a numeric "code", because the ApiResponse
            // constructor uses getInt.
            Log.e("Pdc4Utils", "requestServer error", e);
            throw new SyncException("requestServer error:" + e);
        }

        return result;
    }

    //调用服务器api
    public static ApiResponse requestServer(boolean isGet, String url, Map<String, String> params) {
        // Sends the params as the body with no extra headers.
        return requestServerWithBody(isGet, url, null, params);
    }

    /**
     * Builds a single item's upload result. On success exactly one of record and conflictRecord is
     * filled, chosen by conflictType.
     */
    public static SyncRequest.ItemResult parseUploadResult(ApiResponse response) throws SyncException {
        SyncRequest.ItemResult result;

        if (response.success) {
            try {
                ConflictPolicy conflictPolicy;
                String conflictType;

                // optString yields an empty string when the key is absent, which lands in the
                // unknown-type branch and throws.
                conflictType = response.data.optString("conflictType");
                if ("none".equals(conflictType)) {
                    conflictPolicy = ConflictPolicy.NONE;
                } else if ("eTag".equals(conflictType)) {
                    conflictPolicy = ConflictPolicy.ETAG;
                } else if ("id".equals(conflictType)) {
                    conflictPolicy = ConflictPolicy.ID;
                } else if ("uniqueKey".equals(conflictType)) {
                    conflictPolicy = ConflictPolicy.UNIQUE_KEY;
                } else {
                    throw new SyncException("Unknown conflict type " + conflictType);
                }

                SyncRecord record = null;
                SyncRecord conflictRecord = null;

                // A missing "record" or "conflictRecord" object raises JSONException, which is
                // rethrown as SyncException.
                if (conflictPolicy == ConflictPolicy.NONE) {
                    record = parseRecord(response.data.getJSONObject("record"));
                } else {
                    conflictRecord = parseRecord(response.data.getJSONObject("conflictRecord"));
                }

                result = new SyncRequest.ItemResult(
                        response.success, response.description, response.status, response.code, response.retryDelayMs, response.reason,
                        conflictPolicy, record, conflictRecord);
            } catch (JSONException e) {
                Log.e("Pdc4Utils", "parseUploadResult error ", e);
                throw new SyncException("parseUploadResult error " + e);
            }
        } else {
            // A failed response carries ConflictPolicy.NONE and no records.
            result = new SyncRequest.ItemResult(
                    response.success, response.description, response.status, response.code, response.retryDelayMs, response.reason,
                    ConflictPolicy.NONE, null, null);
        }

        return result;
    }

    /**
     * Parses a batch upload. The overall envelope decides success, and each entry in "list" is
     * then parsed as its own envelope with its own code.
     */
    public static UploadBatch.UploadBatchResult parseBatchUploadResult(ApiResponse response) {
        UploadBatch.UploadBatchResult result;

        if (response.success) {
            try {
                JSONArray list = response.data.optJSONArray("list");
                // A successful reply without a "list" array yields a null result list, not an
                // empty one.
                if (list == null) {
                    result = new UploadBatch.UploadBatchResult(
                            response.success, response.description, response.status, response.code, response.retryDelayMs, response.reason,
                            null);
                } else {
                    ArrayList<BaseResult> results = new ArrayList<>(list.length());
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject jsonResult = list.getJSONObject(i);

                        // An entry without "code" raises JSONException, and an unknown
                        // conflictType raises SyncException. Either one aborts the whole batch.
                        BaseResult itemResult = parseUploadResult(new ApiResponse(jsonResult));
                        if (!itemResult.isSuccess()) {
                            Log.w("Pdc4Utils", "Sub item " + i + " got error: " + jsonResult, new Throwable());
                        }
                        // Failed items are logged with a stack trace but still added, so result
                        // positions match the server's list.
                        results.add(itemResult);
                    }

                    result = new UploadBatch.UploadBatchResult(
                            response.success, response.description, response.status, response.code, response.retryDelayMs, response.reason,
                            results);
                }
            } catch (JSONException e) {
                Log.e("Pdc4Utils", "parseBatchUploadResult error ", e);
                throw new SyncException("parseBatchUploadResult error " + e);
            }
        } else {
            result = new UploadBatch.UploadBatchResult(
                    response.success, response.description, response.status, response.code, response.retryDelayMs, response.reason,
                    null);
        }

        return result;
    }

    /**
     * Needs no JSONException handling because optJSONObject does not throw. A bad record status
     * still propagates as SyncException from parseRecord.
     */
    public static GetRequest.GetResult parseGetRecordResult(ApiResponse response) throws SyncException {
        GetRequest.GetResult result;

        if (response.success) {
            JSONObject record = response.data.optJSONObject("record");

            if (record != null) {
                SyncRecord syncRecord = parseRecord(record);
                result = new GetRequest.GetResult(
                        response.success, response.description, response.status, response.code, response.retryDelayMs, response.reason,
                        syncRecord);
            } else {
                // 如果找不到record 返回的record就是null
                result = new GetRequest.GetResult(
                        response.success, response.description, response.status, response.code, response.retryDelayMs, response.reason,
                        null);
            }

        } else {
            result = new GetRequest.GetResult(
                    response.success, response.description, response.status, response.code, response.retryDelayMs, response.reason,
                    null);
        }

        return result;
    }

    /**
     * Parses one page of changes. "syncToken", "hasMore" and "records" are required, and a missing
     * one becomes SyncException. "watermark" is optional and reads 0 when absent.
     */
    public static ChangesRequest.ChangesResult parseDownloadResult(ApiResponse response) throws SyncException {
        ChangesRequest.ChangesResult result;

        if (response.success) {
            try {
                String syncToken = null;
                long watermark;
                boolean hasMore;
                ArrayList<SyncRecord> records;

                watermark = response.data.optLong("watermark");
                syncToken = response.data.getString("syncToken");
                hasMore = response.data.getBoolean("hasMore");
                JSONArray list = response.data.getJSONArray("records");
                records = new ArrayList<>(list.length());
                for (int j = 0; j < list.length(); j++) {
                    JSONObject record = list.getJSONObject(j);

                    // A single record with an unknown status aborts the whole page.
                    records.add(parseRecord(record));
                }

                result = new ChangesRequest.ChangesResult(
                        response.success, response.description, response.status, response.code, response.retryDelayMs, response.reason,
                        watermark, syncToken, hasMore, records);
            } catch (JSONException e) {
                Log.e("Pdc4Utils", "parseDownloadResult error ", e);
                throw new SyncException("parseDownloadResult error " + e);
            }
        } else {
            // On failure the watermark is -1, the token and records are null and hasMore is false.
            result = new ChangesRequest.ChangesResult(
                    response.success, response.description, response.status, response.code, response.retryDelayMs, response.reason,
                    -1, null, false, null);
        }

        return result;
    }

    /**
     * Reads one record. Absent numeric fields become -1 and absent string fields become null.
     */
    public static SyncRecord parseRecord(JSONObject record) throws SyncException {
        SyncRecord result;

        long creationTime = record.optLong("creationTime", -1);
        long modificationTime = record.optLong("modificationTime", -1);
        long eTag = record.optLong("eTag", -1);
        String id = record.optString("id", null);
        String uniqueKey = record.optString("uniqueKey", null);
        String parentId = record.optString("parentId", null);
        String type = record.optString("type", null);
        String statusString = record.optString("status", null);
        RecordStatus status = null;
        // status must be exactly "normal" or "deleted". Anything else, including a missing field,
        // throws with the record id in the message.
        if ("normal".equals(statusString)) {
            status = RecordStatus.NORMAL;
        } else if ("deleted".equals(statusString)) {
            status = RecordStatus.DELETED;
        } else {
            throw new SyncException("Unknown status " + statusString + " for " + id);
        }
        // contentJson is null when the key is missing or not an object.
        JSONObject contentJson = record.optJSONObject("contentJson");
        JSONArray assetList = record.optJSONArray("assetList");
        // Assets are parsed only when "assetList" is an array, and the record type is passed along
        // to AssetParser. Otherwise the asset list is null.
        if (assetList != null) {
            result = new SyncRecord(
                    creationTime, modificationTime, eTag, id, uniqueKey,
                    parentId, type, contentJson, AssetParser.parseAssetArray(assetList, type), status);
        } else {
            result = new SyncRecord(
                    creationTime, modificationTime, eTag, id, uniqueKey,
                    parentId, type, contentJson, null, status);
        }

        return result;
    }

    /**
     * Holds the server's reply envelope. The no-arg constructor leaves success false, status null,
     * code 0, retryDelayMs 0 and data null, and the error paths then fill in the fields
     * themselves.
     */
    public static class ApiResponse {
        public ApiResponse() {
        }


        /**
         * "code" is required, while reason and description read as empty strings when absent. For
         * example, {"code":10001} gives RETRIABLE_ERROR, success false and retryDelayMs 0.
         */
        public ApiResponse(JSONObject response) throws JSONException {
            reason = response.optString("reason");
            description = response.optString("description");
            code = response.getInt("code");
            status = toResultCode(code);
            success = status == ResultCode.OK;

            // The "retriable" flag forces RETRIABLE_ERROR with a 300000 ms delay. success was
            // already set from the code above and is not changed here.
            if (response.optBoolean("retriable")) {
                status = ResultCode.RETRIABLE_ERROR;
                retryDelayMs = 5 /*min*/ * 60 /*sec*/ * 1000;
            }

            // Null when the reply has no "data" object. The parse methods read their payload from
            // it only when success is true.
            data = response.optJSONObject("data");
        }

        public String reason;
        public String description;
        public boolean success;
        public ResultCode status;
        /**
         * Stays 0 unless a retry case above sets it.
         */
        public long retryDelayMs;
        public int code;
        public JSONObject data;
    }
}
