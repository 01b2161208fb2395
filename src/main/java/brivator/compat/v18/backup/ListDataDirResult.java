package brivator.compat.v18.backup;

import java.util.List;

/**
 * One page of a data directory listing: the paths found and the offset the next page starts at.
 */
public class ListDataDirResult {
    public final List<String> list;
    public final long offset;

    public ListDataDirResult(List<String> list, long offset) {
        this.list = list;
        this.offset = offset;
    }
}
