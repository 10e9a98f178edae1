/*
 * Five task states: QUEUED and RUNNING, then CANCELLED, FAILED or COMPLETED.
 */
package app.downloader;

public enum TaskState {
    QUEUED,
    RUNNING,
    CANCELLED,
    FAILED,
    COMPLETED
}
