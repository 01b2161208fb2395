/*
 * Turns the one-way app-key callback into a blocking call. onResult stores the result and releases
 * a one-shot latch, and awaitAppKey waits up to 60 seconds for it. It then raises an E2eeException
 * for a non-zero result code, and otherwise decrypts and parses the key. The latch also makes the
 * fields stored before countDown visible to the waiting thread. reset replaces the latch so the
 * instance can serve another request, and it must run before that request is sent.
 */
package app.appkey;

import android.util.Log;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

import R.E2eeException;

public class OnGetAppKeyCallback extends IGetAppKeyCallback.Stub {
    private CountDownLatch latch = new CountDownLatch(1);
    private int resultCode;
    private String encryptedKey;
    private String message;

    private void throwIfError() throws E2eeException {
        if (resultCode != 0) {
            throw new E2eeException(resultCode, message);
        }
    }

    private void storeResult(String encryptedKey,
                             int resultCode,
                             String message) {
        Log.i("OnGetAppKeyCallback", "remote call success, result code is " + resultCode
                + ", message is " + message);
        this.resultCode = resultCode;
        this.encryptedKey = encryptedKey;
        this.message = message;
        // countDown comes after the fields are set, so once await returns the waiter sees all
        // three values.
        this.latch.countDown();
    }

    private void awaitResult() throws E2eeException, InterruptedException {
        // A false return means 60000 ms passed without onResult, and it becomes error code -200.
        boolean waitResult = latch.await(60000, TimeUnit.MILLISECONDS);
        if (!waitResult) {
            throw new E2eeException(-200, "remote call timeout.");
        }
    }

    @Override
    public void onResult(String encryptedAppKey, int resultCode, String message) {
        storeResult(encryptedAppKey, resultCode, message);
    }

    public AppKeyInfo awaitAppKey() throws E2eeException, InterruptedException {
        try {
            awaitResult();
            throwIfError();
            // A zero result code with a null key means E2EE is off, so the method returns null
            // instead of throwing.
            if (encryptedKey == null) {
                Log.i("OnGetAppKeyCallback", "E2EE is close, return null");
                return null;
            }
            return AppKeyInfo.fromJson(
                    AppKeyServiceManager.getInstance()
                            .decryptAppKeyJson(encryptedKey));
        } catch (JSONException e) {
            // A JSONException thrown while decrypting or parsing the key is wrapped with code
            // -300.
            throw new E2eeException(-300, e);
        }
    }

    public void reset() {
        latch = new CountDownLatch(1);
    }
}
