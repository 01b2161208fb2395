/*
 * Outcome codes; only RETRIABLE_ERROR makes BaseResult.isRetriable true.
 */
package sync;

public enum ResultCode {
    OK,
    AUTH_FAILED,
    NEED_RESYNC,
    RETRIABLE_ERROR,
    UNRETRIABLE_ERROR
}
