/*
 * Shared helpers for DLManager: the API clients it uses, a free-space check that can raise a
 * throttled storage alert, the hidden file name for a download, and a status query on
 * DownloadManager.
 */
package tv.vhx.util.download.manager

import android.app.DownloadManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.StatFs

import java.io.File

import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.branded.brandedProductApiClient
import tv.vhx.extension.debugLog

internal val productApiClient = VimeoOTTApiClient.brandedProductApiClient

internal val offlineContentApi = VimeoOTTApiClient.getOfflineContentApi()

/**
 * Returns false when the download directory lacks room for the video. DLManager.showedAlert lets
 * the storage alert appear at most once per 10-second window.
 */
internal fun checkStorage(context: Context, video: OfflineVideo): Boolean {
    var hasStorage = true

    if (!partitionHasEnoughSpace(video, DLManager.downloadDir)) {
        hasStorage = false

        if (!DLManager.showedAlert) {
            DLManager.showedAlert = true

            // The alert is posted to the main looper, so this check can be called from a
            // background thread.
            Handler(Looper.getMainLooper()).post(StorageAlertRunnable)
            Handler(Looper.getMainLooper()).postDelayed({
                DLManager.showedAlert = false
            }, 10000)
        }
    }

    return hasStorage
}

internal fun partitionHasEnoughSpace(video: OfflineVideo, folder: File?): Boolean {
    // A missing download directory is treated as having no space.
    if (folder == null) {
        return false
    } else {
        val stat = StatFs(folder.path)
        // Example: a 500,000,000-byte video needs at least 604,857,600 available bytes, because
        // the 100 MiB margin is added.
        val availableFreeSpace = stat.availableBlocksLong * stat.blockSizeLong
        // Keep 100 MB free on top of the video size.
        return video.totalBytes + 104857600L <= availableFreeSpace
    }
}

internal fun getFilename(downloadKey: Long): String {
    // The leading dot hides the file on Unix-like file systems; for example, key 42 gives ".42".
    return ".$downloadKey"
}

internal fun DownloadManager.queryStatus(downloadId: Long): Int {
    val cursor = query(DownloadManager.Query().setFilterById(downloadId))
    try {
        return if (cursor.moveToFirst()) {
            cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
        } else -1
    } catch (e: Exception) {
        debugLog("DownloadManager query exception", e)
        // A query exception is reported as STATUS_FAILED rather than -1, so the caller treats it
        // as a failed download instead of skipping it.
        return DownloadManager.STATUS_FAILED
    } finally {
        cursor.close()
    }
}
