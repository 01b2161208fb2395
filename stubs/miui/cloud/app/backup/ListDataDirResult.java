/*
 * Stand-in for the vendor OS framework's installd directory listing: one page of paths and the
 * offset of the next page.
 */
package miui.cloud.app.backup;

import java.util.List;

public class ListDataDirResult {
    public List<String> list;
    public long offset;
}
