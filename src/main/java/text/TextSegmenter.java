package text;

import com.google.android.mms.pdu.EncodedStringValue;

/**
 * Decodes the bytes of an MMS text header in the charset the message stored for it.
 */
public class TextSegmenter {
    private final EncodedStringValue value;

    public TextSegmenter(int charset, byte[] data) {
        value = new EncodedStringValue(charset, data);
    }

    /** The decoded text. */
    public String segment() {
        return value.getString();
    }
}
