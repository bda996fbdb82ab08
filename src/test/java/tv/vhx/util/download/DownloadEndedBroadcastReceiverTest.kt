/*
 * Tests how DownloadManager's download-complete broadcast is handled. downloadEnds enqueues a
 * request with Robolectric's DownloadManager and gives it the status under test. It saves a
 * matching in-progress record in the offline store, sends the broadcast and waits until the stored
 * status changes. The tests then check the stored status, reason and bytes, the notifications
 * posted, and the toast.
 */
package tv.vhx.util.download

import android.app.DownloadManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import tv.vhx.R
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.home.Home
import tv.vhx.home.HomeActivity
import tv.vhx.util.download.manager.DLManager

@RunWith(RobolectricTestRunner::class)
class DownloadEndedBroadcastReceiverTest {

    private val context = Home.context
    private val store = VimeoOTTApiClient.getOfflineContentApi()
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications

    /** A download of the video that DownloadManager reports with the status, then its broadcast. */
    private fun downloadEnds(videoId: Long, status: Int): OfflineVideo {
        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val request = DownloadManager.Request(Uri.parse("http://localhost/$videoId"))
        // The id that DownloadManager assigns links the broadcast to the saved record.
        val downloadId = downloadManager.enqueue(request)
        // The shadow of the request reports this status when the download is queried.
        shadowOf(request).setStatus(status)
        // The record starts at 10 of 20 bytes, so a reset of the progress can be seen.
        store.save(OfflineVideo(videoId, downloadId, DownloadStatus.IN_PROGRESS, currentBytes = 10, totalBytes = 20))
        context.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloadId))
        // The receiver's work ends asynchronously, so the record is polled until it leaves
        // IN_PROGRESS.
        Home.waitFor { store.getByDownloadId(downloadId).blockingGet()!!.status != DownloadStatus.IN_PROGRESS }
        return store.getByDownloadId(downloadId).blockingGet()!!
    }

    @Test
    fun aCompletedDownloadIsStoredWithANotificationThatOpensTheVideo() {
        // Toasts are allowed here, so the completion message is shown.
        DLManager.isToastAllowed = true
        assertEquals(DownloadStatus.COMPLETED, downloadEnds(34, DownloadManager.STATUS_SUCCESSFUL).status)
        // The notification's content intent opens HomeActivity with video 34 as a long extra.
        val intent = shadowOf(notifications.single().contentIntent).savedIntent
        assertEquals(HomeActivity::class.java.name, intent.component!!.className)
        assertEquals(34L, intent.getLongExtra(HomeActivity.LAUNCH_VIDEO_EXTRA, 0))
        Home.waitFor { ShadowToast.getTextOfLatestToast() == context.getString(R.string.download_completed_message) }
    }

    @Test
    fun aFailedDownloadIsPausedWithoutAConnectionAndFailedWithOne() {
        val failed = downloadEnds(35, DownloadManager.STATUS_FAILED)
        assertEquals(DownloadStatus.FAILED to DownloadStatus.Reason.UNKNOWN, failed.status to failed.reason)
        // With a connection the failure is final, with reason UNKNOWN, and the downloaded bytes
        // are reset from 10 to 0.
        assertEquals(0L, failed.currentBytes)

        // Without an active network, the same failure becomes a pause that waits for a connection.
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val paused = downloadEnds(36, DownloadManager.STATUS_FAILED)
        assertEquals(DownloadStatus.PAUSED to DownloadStatus.Reason.NO_CONNECTION, paused.status to paused.reason)
        // Neither failure posts a notification.
        assertEquals(emptyList<Any>(), notifications)
    }
}
