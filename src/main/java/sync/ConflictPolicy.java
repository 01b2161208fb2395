/*
 * Kinds of upload conflict; NONE on a successful item means no conflict.
 */
package sync;

//自定义的与冲突判断策略相关的类
public enum ConflictPolicy {
    NONE,
    ETAG,
    ID,
    UNIQUE_KEY
}
