/*
 * Holds an app id and secret parsed from a comma-separated string, and turns them into a Signer
 * that signs request parameters and builds HTTP clients with the secret. Only parse creates
 * instances, and it accepts exactly two non-empty fields, so for any parsed instance,
 * parse(serialize()) yields an equal one. Instances are immutable, and equals and hashCode both
 * cover both fields and tolerate nulls.
 */
package app.account;

import android.text.TextUtils;

import app.request.ClientFactory;
import app.request.SignatureUtil;

import http.HttpClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.http.message.BasicNameValuePair;

public final class Credentials implements SignerProvider {
    public final String appId;
    public final String appSecret;

    private Credentials(String appId, String appSecret) {
        this.appId = appId;
        this.appSecret = appSecret;
    }

    public static Credentials parse(String content) {
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        // split drops trailing empty strings, so "id,secret," still gives two parts and is
        // accepted. "id,,secret" gives three parts and returns null, "id," gives one, and
        // ",secret" fails the empty check.
        String[] strings = content.split(",");
        if (strings.length != 2 || TextUtils.isEmpty(strings[0]) || TextUtils.isEmpty(strings[1])) {
            return null;
        }
        return new Credentials(strings[0], strings[1]);
    }

    @Override
    public SignerProvider.Signer createSigner() {
        // The signer adds no headers or cookies. It only supplies the app id, a client built from
        // the auth token and secret, and a signature parameter.
        return new SignerProvider.Signer() {
            @Override
            public void addHeaders(ArrayList headers) {
            }

            @Override
            public void addCookies(List cookies) {
            }

            @Override
            public String getAppId() {
                return Credentials.this.appId;
            }

            @Override
            public HttpClient getClient(String authToken) {
                return ClientFactory.create(authToken, Credentials.this.appSecret);
            }

            @Override
            public void addSignature(SignatureUtil.Request request, String apiPath, ArrayList
                    params) {
                // The signature is computed before its own pair is appended, so it covers only the
                // earlier params. The caller's list is changed in place.
                String sign = SignatureUtil.sign(request, apiPath, params, Credentials.this
                        .appSecret);
                params.add(new BasicNameValuePair("signature", sign));
            }
        };
    }

    public String serialize() {
        return this.appId + "," + this.appSecret;
    }

    @Override
    public boolean equals(Object o) {
        boolean equal = true;
        if (this == o) {
            return true;
        }
        if (o == null || Credentials.class != o.getClass()) {
            return false;
        }
        Credentials that = (Credentials) o;
        if (!Objects.equals(this.appId, that.appId)) {
            return false;
        }
        if (!Objects.equals(this.appSecret, that.appSecret)) {
            equal = false;
        }
        return equal;
    }

    @Override
    public int hashCode() {
        int i = 0;
        // This gives 31 * hash(appId) + hash(appSecret), using 0 for a null field, to match the
        // null-tolerant Objects.equals checks in equals.
        int hashCode = (this.appId != null ? this.appId.hashCode() : 0) * 31;
        if (this.appSecret != null) {
            i = this.appSecret.hashCode();
        }
        return hashCode + i;
    }
}
