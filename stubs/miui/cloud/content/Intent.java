/*
 * Stand-in for the vendor OS framework's intent helper that tells a receiver which package sent a
 * broadcast. Here the sender travels as the extra android.intent.extra.PACKAGE_NAME, which the host
 * sets on the broadcast as the system would record the sending package.
 */
package miui.cloud.content;

public class Intent {

    /** The sending package, or "" when the broadcast carries none. */
    public static String getSender(android.content.Intent intent) {
        String sender = intent.getStringExtra(android.content.Intent.EXTRA_PACKAGE_NAME);
        return sender == null ? "" : sender;
    }
}
