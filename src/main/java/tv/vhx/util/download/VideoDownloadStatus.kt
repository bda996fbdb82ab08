/*
 * Collapses a detailed DownloadStatus and its Reason into the four states a video's download can
 * show.
 */
package tv.vhx.util.download

import tv.vhx.api.models.video.DownloadStatus

enum class VideoDownloadStatus {
    DOWNLOADED,
    WAITING_CONNECTION,
    DOWNLOADING,
    NOT_DOWNLOADED;

    companion object {
        /**
         * Queued, fetching-info and in-progress downloads all count as DOWNLOADING, and both
         * FAILED and STOPPED count as NOT_DOWNLOADED.
         */
        fun from(status: DownloadStatus, reason: DownloadStatus.Reason): VideoDownloadStatus = when (status) {
            DownloadStatus.IN_PROGRESS, DownloadStatus.QUEUED, DownloadStatus.FETCHING_INFO -> VideoDownloadStatus.DOWNLOADING
            DownloadStatus.COMPLETED -> VideoDownloadStatus.DOWNLOADED
            DownloadStatus.FAILED -> VideoDownloadStatus.NOT_DOWNLOADED
            // Only the Wi-Fi and no-connection pause reasons become WAITING_CONNECTION, and a
            // pause for any other reason still reads as DOWNLOADING.
            DownloadStatus.PAUSED -> {
                when (reason) {
                    DownloadStatus.Reason.WAITING_WIFI, DownloadStatus.Reason.NO_CONNECTION -> VideoDownloadStatus.WAITING_CONNECTION
                    else -> VideoDownloadStatus.DOWNLOADING
                }
            }
            DownloadStatus.STOPPED -> VideoDownloadStatus.NOT_DOWNLOADED
        }
    }
}
