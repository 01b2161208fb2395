package network;

/**
 * Regional routing of the file service's requests. This build has no routing table, so URLs go
 * out as they are and no reply counts as a redirect.
 */
public abstract class UrlRouter {

    public static boolean isRoutingEnabled() {
        return false;
    }

    public static String route(String url, boolean retry) {
        return url;
    }

    /** The URL a reply redirects to, or "" when it does not redirect. */
    public static String extractRedirect(String body, int redirectCount) {
        return "";
    }
}
