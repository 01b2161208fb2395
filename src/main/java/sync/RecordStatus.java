/*
 * Record state; a DELETED record with a positive eTag becomes a delete request.
 */
package sync;

public enum RecordStatus {
    NORMAL,
    DELETED
}
