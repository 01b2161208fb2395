/*
 * Stand-in for the vendor OS framework's phone number masking, for logs.
 */
package miui.cloud.telephony;

public class PhoneNumberUtils {
    private static final int MASK_PHONE_NUMBER_MODE_TAIL = 1;

    public static int get_MASK_PHONE_NUMBER_MODE_TAIL() {
        return MASK_PHONE_NUMBER_MODE_TAIL;
    }

    /** Keeps the first three characters and stars the rest. */
    public static String maskPhoneNumber(String number, int mode) {
        if (number == null || number.length() <= 3) {
            return number;
        }
        StringBuilder masked = new StringBuilder(number.substring(0, 3));
        for (int i = 3; i < number.length(); i++) {
            masked.append('*');
        }
        return masked.toString();
    }

    /** A parsed phone number. */
    public static class PhoneNumber {
        private final String digits;

        private PhoneNumber(String digits) {
            this.digits = digits;
        }

        /** Null for null or a text without digits. */
        public static PhoneNumber parse(String number) {
            if (number == null) {
                return null;
            }
            String digits = number.replaceAll("[^0-9]", "");
            return digits.isEmpty() ? null : new PhoneNumber(digits);
        }

        /** An 11-digit mainland mobile number starting with 1, with or without the 86 prefix. */
        public boolean isNormalMobileNumber() {
            String national = digits.startsWith("0086") ? digits.substring(4)
                    : digits.startsWith("86") && digits.length() == 13 ? digits.substring(2) : digits;
            return national.length() == 11 && national.charAt(0) == '1';
        }
    }
}
