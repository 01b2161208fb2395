package calendar.sync;

/**
 * 同步类型
 *
 */
public enum SyncMode {
    NORMAL,                 // 正常同步
    /**
     * A stored sync type equal to this value forces a deduplication pass before events are
     * uploaded.
     */
    DEDUPLICATION,          // 查询重复日程
    RESYNC,                 // 二次同步
}
