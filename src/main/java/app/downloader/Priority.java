/*
 * Three priority levels, declared from LOW to HIGH, with no attached values.
 */
package app.downloader;

public enum Priority {
    LOW,
    MEDIUM,
    HIGH
}
