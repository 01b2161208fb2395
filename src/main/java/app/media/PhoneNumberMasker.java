package app.media;

import android.telephony.PhoneNumberUtils;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Utility to mask phone number for keep phone number private in logging.
 */
public class PhoneNumberMasker {
  private Queue<Character> digitQueue;
  /**
   * Every call shares this one queue, and each call drains it before returning.
   */
  private static PhoneNumberMasker INSTANCE= new PhoneNumberMasker();
  private PhoneNumberMasker() {
    this.digitQueue = new LinkedList<>();
  }

  public static String maskPhoneNumber(String number) {
    return INSTANCE.maskDigits(number);
  }

  /**
   * Each run of digits keeps its first two digits and turns the rest into '*'. Non-digits are kept
   * as they are. For example, "555-1234" becomes "55*-12**". Null or empty input returns "[empty
   * log]".
   */
  private synchronized String maskDigits(String number) {
    if (number == null || number.length() == 0) {
      return "[empty log]";
    }

    StringBuilder builder = new StringBuilder();
    int length = number.length();
    for (int i = 0; i < length; i++) {
      char ch = number.charAt(i);
      if (PhoneNumberUtils.isISODigit(ch)) {
        // The size check counts '*' entries too, so after two entries every further digit in the
        // run is masked.
        if (digitQueue.size() < 2) {
          // two digit queue is good enough for masking
          digitQueue.offer(ch);
        } else {
          // mask the remaining digits as '*'
          digitQueue.offer('*');
        }
      } else {
        while (!digitQueue.isEmpty()) {
          builder.append(digitQueue.poll());
        }
        builder.append(ch);
      }
    }
    // Flushes a digit run that ends the string, since no separator follows to trigger the flush.
    while (!digitQueue.isEmpty()) {
      builder.append(digitQueue.poll());
    }
    return builder.toString();
  }
}
