/*
 * Builds, signs and sends HTTP requests and turns the decrypted reply into JSON. requestJson
 * merges subclass parameters with those from addParam and signs them in buildSignedParams. It
 * appends them as the query of getUrl and opens the connection through openConnection2.
 * readResponse then decrypts the body with the credentials' appSecret and follows any redirect it
 * names by recursing with a larger count. Subclasses supply the parameters, the HTTP method and an
 * optional prepareConnection hook. readCachedData and saveCachedData keep byte files under the app
 * cache directory.
 */
package app.net;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import R.E2eeException;
import R.E2eeManager;
import app.account.Credentials;
import app.richmedia.error.HttpStatusException;
import http.HttpClient;
import network.UrlRouter;
import app.build.BuildFlags;
import app.util.ByteFormatter;
import app.util.Log2;
import app.util.LogUtils;

/**
 * http的发起
 */
abstract class FileRequest {

  protected static final String defaultUrl = BuildFlags.ServerUrls.baseUrl + "/mic/file/v2/user/full";
  /**
   * Replaces defaultUrl in getUrl when non-empty; buildSignedParams also uses it as a
   * String.format pattern with the file id.
   */
  protected String customUrl = null;
  /**
   * openConnection2 returns null while this is null, so it must be set before requestJson.
   */
  protected Context context = null;
  /**
   * A repeated key replaces the earlier value; values are encoded only when buildSignedParams
   * runs.
   */
  private final Map extraParams = new HashMap();

  /**
   * Adds nothing until the manager is initialized; the status header then carries "true" or
   * "false" from isE2eeEnabled.
   */
  private void addE2eeHeaders(HttpURLConnection conn) {
    if (!E2eeManager.getInstance().isInitialized()) {
      Log2.info("BrivaTorSDKRequest", "not add e2ee header");
    } else {
      conn.setRequestProperty("X-E2EE", "1.0");
      conn.setRequestProperty("X-E2EE-STATUS", String.valueOf(E2eeManager.getInstance().isE2eeEnabled()));
    }
  }

  public FileRequest addParam(String key, String value) {
    this.extraParams.put(key, value);
    return this;
  }

  /**
   * At redirectCount 0 the caller has already connected and checked the status. So only redirect
   * connections are connected, passed to prepareConnection and checked here. An error status
   * throws, another non-200 status returns null, and an empty body throws IOException.
   */
  protected String readResponse(HttpURLConnection conn, Credentials credentials, String ssecurity, int redirectCount) throws E2eeException, HttpStatusException, IOException, BadPaddingException, IllegalBlockSizeException {
    String response;
    if (redirectCount > 0) {
      conn.connect();
      this.prepareConnection(conn);
      int responseCode = conn.getResponseCode();
      if (responseCode != 200) {
        if (HttpStatusException.isErrorStatus(responseCode)) {
          throw new HttpStatusException(responseCode, conn);
        }

        CallLogJsonCodec.log(String.format("The responsed message is %s, code is %d", conn.getResponseMessage(), responseCode));
        response = null;
        return response;
      }
    }

    // readLine drops line breaks, so a multi-line body is joined into one string before
    // decryption.
    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
    StringBuilder stringBuilder = new StringBuilder();

    String temp;
    while ((temp = reader.readLine()) != null) {
      stringBuilder.append(temp);
    }

    response = stringBuilder.toString();
    if (TextUtils.isEmpty(response)) {
      throw new IOException("empty response is invalid.");
    } else {
      String decryptedResponse;
      try {
        // A body that cannot be decoded raises IllegalArgumentException, which is logged with the
        // URL and passed on to the caller.
        decryptedResponse = ByteFormatter.decrypt(credentials.appSecret, response, "UTF-8");
      } catch (IllegalArgumentException e) {
        Log.d("Request", "IllegalArgumentException Response:" + response + " url:" + conn.getURL());
        throw e;
      }

      // the server may answer with a redirect that has to be followed
      if (!TextUtils.isEmpty(decryptedResponse)) {
        String redirectLocation = UrlRouter.extractRedirect(decryptedResponse, redirectCount);
        if (!TextUtils.isEmpty(redirectLocation)) {
          // Each hop sends and passes redirectCount + 1, and the last hop's result replaces this
          // response. The redirect connection is disconnected even if reading it throws.
          HttpURLConnection redirectConn = this.openConnection2(redirectLocation, ssecurity, redirectCount + 1);
          try {
            decryptedResponse = this.readResponse(redirectConn, credentials, ssecurity, redirectCount + 1);
          } finally {
            if (redirectConn != null) {
              redirectConn.disconnect();
            }
          }
        }
      }

      return decryptedResponse;
    }
  }

  protected String getUrl() {
    String default_url = FileRequest.defaultUrl;
    if (!TextUtils.isEmpty(customUrl)) {
      return customUrl;
    }
    return default_url;
  }

  /**
   * Returns null for an empty url or missing context, and connects nothing. A malformed URL also
   * yields null. An IOException after opening, for instance from setRequestMethod, is logged and
   * the connection is returned as configured so far.
   */
  protected HttpURLConnection openConnection2(String url, String ssecurity, int redirectCount) throws HttpStatusException {
    if (TextUtils.isEmpty(url)) {
      return null;
    } else if (this.context == null) {
      return null;
    } else {
      HttpURLConnection conn = null;
      // The routed URL replaces the given one before it is logged and opened.
      if (UrlRouter.isRoutingEnabled()) {
        url = UrlRouter.route(url, false);
      }

      CallLogJsonCodec.log("The connection url is:" + url);

      try {
        conn = (HttpURLConnection) (new URL(url)).openConnection();
        conn.setReadTimeout(30000);
        conn.setConnectTimeout(30000);
        conn.setRequestMethod(this.getHttpMethod());
        if (!TextUtils.isEmpty(ssecurity)) {
          conn.setRequestProperty("Cookie", ssecurity);
        }

        conn.setRequestProperty("User-Agent", HttpClient.getUserAgent());
        if (redirectCount > 0) {
          conn.setRequestProperty("X-XIAOMI-REDIRECT-COUNT", "" + redirectCount);
        }

        conn.setRequestProperty("X-XIAOMI-SUPPORT-REDIRECT", "true");
        conn.setRequestProperty("X-SUPPORT-HTTPS", "true");
        this.addE2eeHeaders(conn);
      } catch (MalformedURLException e) {
        e.printStackTrace();
      } catch (IOException e) {
        Log2.error("BrivaTorSDKRequest", LogUtils.describe(e.toString()));
      }

      return conn;
    }
  }

  /**
   * Base parameters to sign; null is treated as an empty list.
   */
  protected abstract List getRequestParams(String appName);

  /**
   * Extra params are encoded with appName and appended after the subclass ones. Copying all pairs
   * into a TreeMap sorts them by name and keeps only the last value of a repeated name: pairs b=2,
   * a=1, b=3 are signed as {a=1, b=3}. The signature is then added as a "signature" pair and is
   * not part of what it signs.
   */
  public List buildSignedParams(String appName, String fileId) {
    List signedParams = this.getRequestParams(appName);
    if (signedParams == null) {
      signedParams = new ArrayList();
    }

    if (!this.extraParams.isEmpty()) {
      Iterator entries = this.extraParams.entrySet().iterator();

      while (entries.hasNext()) {
        Map.Entry entry = (Map.Entry) entries.next();
        String encodedValue = ByteFormatter.encodeParam(appName, (String) entry.getValue(), "UTF-8");
        ((List) signedParams).add(new BasicNameValuePair((String) entry.getKey(), encodedValue));
      }
    }

    TreeMap sortedParams = new TreeMap();
    Iterator paramIterator = signedParams.iterator();

    while (paramIterator.hasNext()) {
      NameValuePair param = (NameValuePair) paramIterator.next();
      sortedParams.put(param.getName(), param.getValue());
    }

    // If the URL holds no format specifier, fileId leaves it unchanged.
    String buildSignedParams = ByteFormatter.sign(this.getHttpMethod(), String.format(this.getUrl(), fileId), sortedParams, appName);
    ((List) signedParams).add(new BasicNameValuePair("signature", buildSignedParams));
    return (List) signedParams;
  }

  /**
   * Read both for the signature and for the request method, so both uses must get the same value.
   */
  protected abstract String getHttpMethod();

  /**
   * Called by readResponse only on redirect connections, after connect; does nothing by default.
   */
  protected void prepareConnection(HttpURLConnection conn) throws E2eeException, IOException, BadPaddingException, IllegalBlockSizeException {
  }

  /**
   * ("/full", "a=1") gives "/full?a=1"; ("/full", "") gives "/full".
   */
  protected String appendQuery(String url, String query) {
    return !TextUtils.isEmpty(query) ? String.format("%s?%s", url, query) : url;
  }

  /**
   * Returns null when the file is missing. Reads in 1024-byte chunks and deletes the file after
   * every read attempt, success or not. A read error mid-file returns the bytes read so far, while
   * a failure to open returns null.
   */
  protected ByteArrayOutputStream readCachedData(Context context, String path) {
    File file = new File(context.getCacheDir() + File.separator + path);
    ByteArrayOutputStream baos = null;
    if (file.exists()) {
      CallLogJsonCodec.log(String.format("getTemporaryDownloadData:The temporary downloaded file %s exist", new Object[]{file.getName()}));
      InputStream fis = null;

      try {
        fis = new FileInputStream(file);
        byte[] buffer = new byte[1024];
        baos = new ByteArrayOutputStream();

        int lenght;
        while ((lenght = fis.read(buffer)) != -1) {
          baos.write(buffer, 0, lenght);
        }

        baos.flush();
      } catch (FileNotFoundException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      } finally {
        if (fis != null) {
          try {
            fis.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }

        file.delete();
      }
    }

    return baos;
  }

  /**
   * Writes to the same cache path readCachedData reads, replacing any earlier file; failures are
   * only printed.
   */
  protected void saveCachedData(Context context, ByteArrayOutputStream data, String path) {
    FileOutputStream fos = null;

    try {
      CallLogJsonCodec.log(String.format("Save temporary downloaded data to file %s", new Object[]{path}));
      fos = new FileOutputStream(context.getCacheDir() + File.separator + path);
      fos.write(data.toByteArray());
      fos.flush();
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      if (fos != null) {
        try {
          fos.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }

    }

  }

  /**
   * Returns null for a non-200 status that is not an error status, for JSON, crypto or E2EE
   * failures, and after logging an IOException. IllegalArgumentException from undecodable data is
   * logged and rethrown. The first connection is disconnected in finally.
   */
  public JSONObject requestJson(String fileId, Credentials credentials, String ssecurity) {
    HttpURLConnection conn = null;
    String response = "";

    JSONObject result;
    try {
      // credentials.appSecret is passed as the appName argument, so it keys both parameter
      // encoding and signing.
      List params = this.buildSignedParams(credentials.appSecret, fileId);
      String defferUrl = appendQuery(this.getUrl(), URLEncodedUtils.format(params, "UTF-8"));
      conn = this.openConnection2(defferUrl, ssecurity, 0);
      // The status is checked here for the first connection, which is why readResponse gets
      // redirectCount 0 and skips its own check.
      conn.connect();
      int responseCode = conn.getResponseCode();
      if (responseCode != 200) {
        if (HttpStatusException.isErrorStatus(responseCode)) {
          throw new HttpStatusException(responseCode, conn);
        }

        CallLogJsonCodec.log(String.format("The responsed message is %s, code is %d", conn.getResponseMessage(), responseCode));
        return null;
      }

      response = this.readResponse(conn, credentials, ssecurity, 0);
      JSONObject jsonObject = new JSONObject(response);
      result = jsonObject;
      return result;
    } catch (IOException e) {
      Log2.error("BrivaTorSDKRequest", "failed to request http for " + LogUtils.describe(e.toString()));
    } catch (JSONException e) {
      e.printStackTrace();
      return null;
    } catch (IllegalBlockSizeException e) {
      e.printStackTrace();
      return null;
    } catch (BadPaddingException e) {
      e.printStackTrace();
      return null;
    } catch (IllegalArgumentException e) {
      Log.d("Request", "Bad base 64 exception: " + this.getUrl() + " response:" + response);
      throw e;
    } catch (E2eeException e) {
      e.printStackTrace();
      return null;
    } finally {
      if (conn != null) {
        conn.disconnect();
      }

    }

    // Reached only after the IOException branch, which logs but does not return.
    result = null;
    return result;
  }
}
