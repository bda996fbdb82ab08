package tv.vhx.util.download.manager

import android.app.DownloadManager
import android.content.Context
import android.os.Environment
import java.io.File
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.home.HomeTabBarFragment.HomeTabBarItem
import tv.vhx.home.NotificationBadgeManager
import tv.vhx.util.download.state.DownloadState

object DLManager {

    /** Download toasts show only while the home screen is in the foreground. */
    var isToastAllowed = false

    /** Set while a storage alert was shown in the last 10 seconds. */
    var showedAlert = false

    val downloadDir: File?
        get() = VHXApplication.getContext().getExternalFilesDir(Environment.DIRECTORY_MOVIES)

    /** Removes every download and its file; the offline table is cleared by clearOfflineContent. */
    fun clearDownloads() {
        val downloadManager = VHXApplication.getContext().getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        offlineContentApi.getAll().forEach { video ->
            downloadManager.remove(video.downloadId)
            downloadDir?.let { File(it, getFilename(video.id)).delete() }
        }
    }

    fun updateDownloadState(state: DownloadState) {
        offlineContentApi.save(state.video)
        if (state.video.status == DownloadStatus.COMPLETED) {
            NotificationBadgeManager.showBadge(HomeTabBarItem.LISTS, true)
            if (isToastAllowed) {
                VHXApplication.uiHandler.post { VHXApplication.showToast(R.string.download_completed_message) }
            }
        }
    }
}

/**
 * Tells the user that there is not enough storage for a download.
 */
object StorageAlertRunnable : Runnable {
    override fun run() {
        VHXApplication.showToast(R.string.download_storage_alert_message)
    }
}
