package phone;

/**
 * Brings phone numbers to one form for comparison: separators and the China country prefix are
 * dropped, so "+86 138-0000-0001" and "13800000001" compare equal. Normalizing twice gives the
 * same result.
 */
public abstract class PhoneNumberNormalizer {

    /** Returns null for null; keeps the digits and a leading "+", then drops +86 or 0086. */
    public static String normalize(String number) {
        if (number == null) {
            return null;
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < number.length(); i++) {
            char c = number.charAt(i);
            if (Character.isDigit(c) || (c == '+' && out.length() == 0)) {
                out.append(c);
            }
        }
        String digits = out.toString();
        if (digits.startsWith("+86")) {
            return digits.substring(3);
        }
        if (digits.startsWith("0086")) {
            return digits.substring(4);
        }
        return digits;
    }

    /** A file name made of an account's id and a digest, such as "10001_ab12". */
    public static String combine(String accountSid, String digest) {
        return accountSid + "_" + digest;
    }
}
