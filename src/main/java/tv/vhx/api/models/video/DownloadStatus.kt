/*
 * Download states; their names are stored as text in the offline table.
 */
package tv.vhx.api.models.video

enum class DownloadStatus {
    IN_PROGRESS,
    QUEUED,
    FETCHING_INFO,
    COMPLETED,
    FAILED,
    PAUSED,
    STOPPED;

    enum class Reason {
        WAITING_WIFI,
        NO_CONNECTION,
        UNKNOWN
    }
}
