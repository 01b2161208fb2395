package phone;

/**
 * Gives a phone number one canonical form, so numbers written in different ways compare equal.
 */
public abstract class PhoneNumberNormalizer {
    /**
     * Keeps the digits (and a leading '+'), then drops the country prefix "+86", "0086" or "86"
     * in front of an 11-digit number. Applying it twice gives the same result; null stays null.
     */
    public static String normalize(String number) {
        if (number == null) {
            return null;
        }
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < number.length(); i++) {
            char c = number.charAt(i);
            if (Character.isDigit(c) || (c == '+' && digits.length() == 0)) {
                digits.append(c);
            }
        }
        String result = digits.toString();
        for (String prefix : new String[] {"+86", "0086", "86"}) {
            if (result.startsWith(prefix) && result.length() - prefix.length() == 11) {
                return result.substring(prefix.length());
            }
        }
        return result;
    }
}
