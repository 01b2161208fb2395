/*
 * Stand-in for the vendor's yellow page provider contract: the antispam number table that holds
 * call labels, served here by providerstub.YellowPageProvider under authority "miui.yellowpage".
 */
package miui.yellowpage;

import android.net.Uri;

public class YellowPageContract {

    public interface AntispamNumber {
        Uri CONTENT_URI = Uri.parse("content://miui.yellowpage/antispam_number");
    }
}
