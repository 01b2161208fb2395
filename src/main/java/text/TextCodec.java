package text;

import com.google.android.mms.pdu.PduPersister;

/**
 * Turns MMS header text back into the bytes the PDU stores.
 */
public abstract class TextCodec {

    /** The text's bytes as the PDU stores them (ISO-8859-1). */
    public static byte[] encode(String text) {
        return PduPersister.getBytes(text);
    }
}
