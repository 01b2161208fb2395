/*
 * Base for upload requests that POST a non-null source. It keeps the source for subclasses and
 * sets up the superclass's connection to send a body and read a reply.
 */
package app.net;

import java.net.HttpURLConnection;

import app.richmedia.error.HttpStatusException;

abstract class PostUploadRequest extends FileRequest {

    protected UploadSource source;

    PostUploadRequest(UploadSource file) {
        if (file == null) {
            throw new IllegalArgumentException("The file should not be null");
        }
        this.source = file;
    }
    
    @Override
    protected HttpURLConnection openConnection2(String url, String nonce, int flags)
            throws HttpStatusException {
        HttpURLConnection connection = super.openConnection2(url, nonce, flags);
        // A null connection is returned untouched. Only a real one is set for input and output,
        // with no caching and no automatic redirects.
        if (connection != null) {
            connection.setDoInput(true);
            connection.setDoOutput(true);
            // Don't use a cached copy.
            connection.setUseCaches(false);
            
            // Redirects are not followed automatically
            connection.setInstanceFollowRedirects(false);
        }
        return connection;
    }

    @Override
    protected String getHttpMethod() {
        return "POST";
    }
    
}
