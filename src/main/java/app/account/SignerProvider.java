/*
 * Abstracts how outgoing requests are authenticated: a provider creates a Signer that adds
 * headers, cookies and a signature parameter and supplies an app id and HTTP client.
 */
package app.account;

import app.request.SignatureUtil;

import http.HttpClient;

import java.util.ArrayList;
import java.util.List;

public interface SignerProvider {
    Signer createSigner();

    interface Signer {
        void addHeaders(ArrayList headers);

        void addCookies(List cookies);

        String getAppId();

        HttpClient getClient(String authToken);

        void addSignature(SignatureUtil.Request request, String apiPath,
                                 ArrayList params);
    }
}
