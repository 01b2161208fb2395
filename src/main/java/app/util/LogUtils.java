package app.util;

import java.util.regex.Pattern;

/**
 * Makes exception texts safe to log: tokens, secrets and signatures they quote are masked.
 */
public abstract class LogUtils {
    private static final Pattern SECRETS = Pattern.compile(
            "(serviceToken|ssecurity|signature|cUserId|ckey)=[^;&\\s]+");

    public static String sanitize(String text) {
        return text == null ? null : SECRETS.matcher(text).replaceAll("$1=***");
    }

    /** The sanitized text, cut to one line. */
    public static String describe(String text) {
        String safe = sanitize(text);
        int newline = safe == null ? -1 : safe.indexOf('\n');
        return newline < 0 ? safe : safe.substring(0, newline);
    }
}
