/*
 * Immutable record of a failed file download, holding its URL, HTTP status code and exception
 * name. It is built through the constructor or the equivalent create factory, and toString quotes
 * both strings.
 */
package stat.report;

public class DownloadFileFailedStatParam {
    public final String exceptionName;
    public final int httpStatusCode;
    public final String url;

    /**
     * Values are stored as given with no checks, so null strings print as null.
     */
    public DownloadFileFailedStatParam(String urlText, int statusCode, String exceptionName2) {
        this.url = urlText;
        this.httpStatusCode = statusCode;
        this.exceptionName = exceptionName2;
    }

    public static DownloadFileFailedStatParam create(String urlText, int statusCode, String exceptionName2) {
        return new DownloadFileFailedStatParam(urlText, statusCode, exceptionName2);
    }

    public String toString() {
        return "DownloadFileFailedStatParam{url='" + this.url + "', httpStatusCode=" + this.httpStatusCode + ", exceptionName='" + this.exceptionName + "'}";
    }
}
