package app.build;

/**
 * Build-time switches. preview (also read as STAGING) selects the plain-http preview hosts; it is
 * off unless the system property "micloudsync.preview" is "true".
 */
public abstract class BuildFlags {
    public static final boolean preview = Boolean.getBoolean("micloudsync.preview");
    public static final boolean STAGING = preview;

    /** The record engine's host. */
    public abstract static class Server {
        public static final String baseUrl = app.config.ServerUrls.apiHost;
    }

    /** The file service's host. */
    public abstract static class ServerUrls {
        public static final String baseUrl = app.config.ServerUrls.apiHost;
    }
}
