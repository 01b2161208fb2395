/*
 * Uploads locally dirty number labels to the contact sync server and writes the server's answers
 * back into the yellow page provider. processDirtyLabels reads the dirty rows and splits them into
 * chunks. For each chunk, uploadDirtyLabels builds one batch request, posts it and parses the
 * returned labels, and updateLocalContacts then applies them to the local rows. Provider writes
 * are collected in BatchOperation objects and flushed whenever more than 100 are queued, and once
 * more at the end. cancel sets a volatile flag that is checked between chunks.
 */
package app.yellowpage.label;

import app.sync.ContactsSyncAdapter;
import app.sync.HttpContentData;
import sync.RawProfile;
import app.account.Credentials;
import app.media.CloudSyncLog;

import http.HttpClient;

import android.accounts.Account;
import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import miui.provider.BatchOperation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallLabelManager
{
  private Context context;
  private volatile boolean cancelled;
  
  public CallLabelManager(Context paramContext)
  {
    this.context = paramContext;
    this.cancelled = false;
    // Sets the provider support flag before any CallLabelOperations call can run, since those
    // calls do nothing while the flag is false.
    CallLabelOperations.checkSupport(paramContext);
  }
  
  /**
   * Each label becomes one request item whose key joins its local id and version, for example
   * "42-3". A deleted label with a server id goes to the delete path, a label without a server id
   * to the create path, and any other label to the update path with its id.
   */
  private static String buildUploadBody(List<CallLabel> paramList)
    throws JSONException
  {
    JSONArray localJSONArray = new JSONArray();
    for (CallLabel localCallLabel : paramList)
    {
      String str = localCallLabel.getLocalId() + "-" + localCallLabel.getCkeyLow();
      JSONObject localJSONObject = new HttpContentData("label", localCallLabel.toJson(), str).toJSONObject2();
      String[] arrayOfString;
      String path;
      if (localCallLabel.isDeleted())
      {
        // a deleted label that never reached the server has nothing to delete there
        if (localCallLabel.getId() == null) {
          continue;
        }
        arrayOfString = new String[] { localCallLabel.getId() };
        path = "/mic/contact/v3/user/full/%s/delete";
      }
      else if (localCallLabel.getId() == null)
      {
        arrayOfString = new String[0];
        path = "/mic/contact/v3/user/full";
      }
      else
      {
        arrayOfString = new String[] { localCallLabel.getId() };
        path = "/mic/contact/v3/user/full/%s";
      }
      localJSONArray.put(ContactsSyncAdapter.buildRequestItem(ContactsSyncAdapter.formatPath(path, arrayOfString), localJSONObject));
    }
    return localJSONArray.toString();
  }
  
  /**
   * Returns the tags of the labels it applied. A deleted result queues a delete of the local row
   * by local id. Any other result is applied only when the local row still exists and its
   * getCkeyLow equals the result's getCkeyLow. The fourth argument of the update says whether the
   * local row had no server id yet.
   */
  private synchronized Set<String> updateLocalContacts(Context paramContext, ArrayList<RawProfile> paramArrayList)
  {
    if ((paramArrayList != null) && (!paramArrayList.isEmpty()))
    {
      BatchOperation localBatchOperation = new BatchOperation(paramContext.getContentResolver(), "miui.yellowpage");
      Set<String> localHashSet = new HashSet<>();
      for (RawProfile localRawProfile : paramArrayList)
      {
        CallLabel localCallLabel1 = (CallLabel)localRawProfile;
        if (localCallLabel1.isDeleted())
        {
          CallLabelOperations.addDeleteToBatch(localBatchOperation, localCallLabel1.getLocalId());
          localHashSet.add(localCallLabel1.getTag());
        }
        else
        {
          CallLabel localCallLabel2 = CallLabelOperations.queryById(paramContext, localCallLabel1.getLocalId());
          if (localCallLabel2 != null)
          {
            long l = localCallLabel2.getCkeyLow();
            boolean bool = localCallLabel2.getId() == null;
            // only apply the server result if the local row was not changed meanwhile
            if (l == localCallLabel1.getCkeyLow())
            {
              CallLabelOperations.addUpdateToBatch(localBatchOperation, localCallLabel2, localCallLabel1, bool, true);
              localHashSet.add(localCallLabel1.getTag());
            }
          }
          else
          {
            CloudSyncLog.logWarnFormat("CallLabelManager", "updateDirtyRawContacts(): no local entity with rawContactId=%s", new Object[] { localCallLabel1.getCkeyHigh() });
          }
        }
        if (localBatchOperation.size() > 100) {
          localBatchOperation.execute();
        }
      }
      localBatchOperation.execute();
      return localHashSet;
    }
    return new HashSet<>(0);
  }
  
  /**
   * Returns an empty list without posting when there is nothing to send or no account. Each
   * response item passes through extractResponseData with the shared batch, which is flushed once
   * it holds more than 100 operations. Items of another type, or that fail to parse, are logged
   * and skipped, and each parsed label gets the response item's key. Any throwable, checked or
   * not, is rethrown unchanged.
   */
  private static ArrayList<RawProfile> uploadDirtyLabels(Account paramAccount, Credentials paramCredentials, List<CallLabel> paramList, BatchOperation paramBatchOperation, String paramString)
  {
    try
    {
      if ((paramList != null) && (!paramList.isEmpty()) && (paramAccount != null))
      {
        String str1 = ContactsSyncAdapter.formatPath(ContactsSyncAdapter.batchUserUrl, new Object[0]);
        Map localMap = new HashMap();
        String str2 = buildUploadBody(paramList);
        if (!TextUtils.isEmpty(paramString)) {
          localMap.put("syncExtraInfo", paramString);
        }
        localMap.put("batchContent", str2);
        String str3 = HttpClient.post(str1, localMap);
        ArrayList<RawProfile> localArrayList = new ArrayList<>();
        JSONArray localJSONArray = ContactsSyncAdapter.parseResponse(str3).getJSONArray("list");
        int j = localJSONArray.length();
        for (int i = 0; i < j; i++)
        {
          JSONObject localJSONObject = ContactsSyncAdapter.extractResponseData(paramBatchOperation, localJSONArray.getJSONObject(i), false);
          if (paramBatchOperation.size() > 100) {
            paramBatchOperation.execute();
          }
          if (localJSONObject != null)
          {
            HttpContentData localHttpContentData = HttpContentData.parseJson(localJSONObject, true);
            if (!TextUtils.equals(localHttpContentData.getType(), "label"))
            {
              CloudSyncLog.logWarnFormat("CallLabelManager", "uploadDirtyCallLabel(): mismatch data type %s", new Object[] { localHttpContentData.getType() });
            }
            else
            {
              RawProfile localRawProfile = CallLabel.fromLabelJson(localHttpContentData.getContent());
              if (localRawProfile == null)
              {
                CloudSyncLog.logWarnFormat("CallLabelManager", "uploadDirtyCallLabel(): unparsable label result %s", new Object[] { localHttpContentData.getCkey() });
                continue;
              }
              localRawProfile.setCkey(localHttpContentData.getCkey());
              localArrayList.add(localRawProfile);
            }
          }
        }
        if (paramBatchOperation.size() > 0) {
          paramBatchOperation.execute();
        }
        return localArrayList;
      }
      CloudSyncLog.logWarn("CallLabelManager", "uploadDirtyRawContacts(): no dirty raw contacts or no mi account");
      return new ArrayList<>(0);
    }
    catch (Throwable localThrowable)
    {
      throw sneakyThrow(localThrowable);
    }
  }
  
  public void cancel()
  {
    this.cancelled = true;
  }
  
  public void processDirtyLabels(Account paramAccount, Credentials paramCredentials) throws IOException
  {
    CloudSyncLog.logBegin("CallLabelManager", "processCallLaber");
    ArrayList<CallLabel> localArrayList = CallLabelOperations.queryDirty(this.context);
    int j = localArrayList.size();
    // k counts the full chunks, and the loop runs k+1 times, with the last pass taking the
    // remainder. For 950 rows k is 2, and the passes cover 0..399, 400..799 and 800..949. For 800
    // rows the third pass has n of 0 and is skipped, and for 0 rows nothing is uploaded.
    int k = j / 400;
    BatchOperation localBatchOperation = new BatchOperation(this.context.getContentResolver(), "miui.yellowpage");
    String str = ContactsSyncAdapter.getSyncExtraInfo(this.context, paramAccount);
    // dirty labels are uploaded in chunks of 400
    for (int i = 0; i < k + 1; i++)
    {
      // Cancelling takes effect only between chunks; chunks already uploaded keep their local
      // updates.
      if (this.cancelled)
      {
        CloudSyncLog.logWarn("CallLabelManager", "processDirtyCallLabler(): canceled");
        return;
      }
      int m = i * 400;
      int n = 400;
      if (i == k) {
        n = j % 400;
      }
      if (n > 0)
      {
        List<CallLabel> localList = localArrayList.subList(m, m + n);
        if ((localList != null) && (!localList.isEmpty()))
        {
          ArrayList<RawProfile> localUploaded = uploadDirtyLabels(paramAccount, paramCredentials, localList, localBatchOperation, str);
          updateLocalContacts(this.context, localUploaded);
        }
      }
    }
    CloudSyncLog.logEnd("CallLabelManager", "processDirtyCallLabel");
  }
  
  // rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable paramThrowable)
    throws T
  {
    // Generic casts are erased, so the throwable leaves without a checked-exception check at
    // runtime. The declared return type lets callers write throw before the call.
    throw (T)paramThrowable;
  }
}
