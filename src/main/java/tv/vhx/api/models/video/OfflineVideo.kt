package tv.vhx.api.models.video

/**
 * A video kept for offline viewing, with the state of its DownloadManager download.
 */
data class OfflineVideo(
    val id: Long,
    val downloadId: Long,
    var status: DownloadStatus = DownloadStatus.QUEUED,
    var reason: DownloadStatus.Reason = DownloadStatus.Reason.UNKNOWN,
    var currentBytes: Long = 0,
    var totalBytes: Long = 0,
    val isDrm: Boolean = false
) {
    fun hasDrm() = isDrm

    fun isWaitingConnection() = status == DownloadStatus.PAUSED &&
        (reason == DownloadStatus.Reason.WAITING_WIFI || reason == DownloadStatus.Reason.NO_CONNECTION)
}
