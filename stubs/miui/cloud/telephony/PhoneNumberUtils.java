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
}
