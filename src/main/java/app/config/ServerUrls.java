/*
 * Picks the base URL of each sync and device service once, when the class loads, from a single
 * build flag. Preview builds get plain-HTTP preview hosts, and most services share one preview
 * host. Other builds get a separate HTTPS host per service. The fields are static final, so the
 * choice cannot change while the app runs.
 */
package app.config;

import app.build.BuildFlags;

/**
 * Abstract and holding only static fields, so it is used without creating instances.
 */
public abstract class ServerUrls {
  public static final String apiHost, contactHost, micardHost, smsHost, galleryHost, findHost,
      wifiHost, noteHost, musicHost, phoneCallHost, wifiSharingHost, deviceHost, statusHost;

  static {
    // Read into one local so every host below follows the same flag value.
    boolean stage = BuildFlags.preview;
    apiHost = stage ? "http://api.sync.preview.vendor.example"
        : "https://fileapi.sync.vendor.example";
    contactHost = stage ? "http://sync.preview.vendor.example" : "https://contactapi.sync.vendor.example";
    micardHost = stage ? "http://cardapi.sync.preview.vendor.example" : "https://cardapi.sync.vendor.example";
    smsHost = stage ? "http://sync.preview.vendor.example" : "https://smsapi.sync.vendor.example";
    galleryHost = stage ? "http://sync.preview.vendor.example" : "https://galleryapi.sync.vendor.example";
    findHost = stage ? "http://sync.preview.vendor.example" : "https://findapi.sync.vendor.example";
    wifiHost = stage ? "http://sync.preview.vendor.example" : "https://wifiapi.sync.vendor.example";
    noteHost = stage ? "http://sync.preview.vendor.example" : "https://noteapi.sync.vendor.example";
    musicHost = stage ? "http://sync.preview.vendor.example" : "https://musicapi.sync.vendor.example";
    phoneCallHost = stage ? "http://sync.preview.vendor.example" : "https://phonecallapi.sync.vendor.example";
    wifiSharingHost = stage ? "http://sync.preview.vendor.example" : "https://wifisharingapi.sync.vendor.example";
    deviceHost = stage ? "http://api.device.preview.vendor.example" : "https://api.device.vendor.example";
    statusHost = stage ? "http://statusapi.sync.preview.vendor.example" : "https://statusapi.sync.vendor.example";
  }
}
