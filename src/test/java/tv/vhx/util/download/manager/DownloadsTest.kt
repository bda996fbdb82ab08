/*
 * Tests the offline store's lookups, DLManager's clearing and completion handling, the free-space
 * check and the DownloadManager status query. Before each test, toasts are turned off and the
 * LISTS badge is cleared, because both live in shared objects that other tests change. The storage
 * test runs checkStorage once on a worker thread and once on the main thread. It then checks that
 * only one alert reaches the main looper within ten seconds.
 */
package tv.vhx.util.download.manager

import android.app.DownloadManager
import android.database.Cursor
import android.database.MatrixCursor
import android.os.Looper
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import java.util.concurrent.Executors
import tv.vhx.R
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.home.HomeTabBarFragment.HomeTabBarItem
import tv.vhx.home.NotificationBadgeManager
import tv.vhx.util.download.state.DownloadState

@RunWith(RobolectricTestRunner::class)
class DownloadsTest {

    private val context get() = RuntimeEnvironment.getApplication()
    private val store get() = VimeoOTTApiClient.getOfflineContentApi()

    @Before
    fun reset() {
        DLManager.isToastAllowed = false
        NotificationBadgeManager.showBadge(HomeTabBarItem.LISTS, false)
    }

    @Test
    fun findsACompletedDownloadByVideoAndDownloadIdUntilCleared() {
        // Video 34 is completed with download id 7, and video 35 is still in progress with id 8.
        store.save(OfflineVideo(34, 7, DownloadStatus.COMPLETED))
        store.save(OfflineVideo(35, 8, DownloadStatus.IN_PROGRESS))
        assertTrue(store.hasCompleted(34).blockingGet())
        assertFalse(store.hasCompleted(35).blockingGet())
        assertEquals(34L, store.getByDownloadId(7).blockingGet()!!.id)
        // An unknown download id yields null, not an error.
        assertNull(store.getByDownloadId(9).blockingGet())

        // A file named like the download of video 34 is written, so clearDownloads can be seen
        // deleting it.
        val file = File(DLManager.downloadDir, getFilename(34)).apply { writeText("video") }
        // Files and store records are cleared by separate calls.
        DLManager.clearDownloads()
        store.clear()
        assertFalse(file.exists())
        assertFalse(store.hasCompleted(34).blockingGet())
        assertEquals(emptyList<OfflineVideo>(), store.getAll())
    }

    @Test
    fun aCompletedDownloadRaisesTheListsBadgeAndAToastWhenAllowed() {
        val badge = NotificationBadgeManager.getBadgeObservable(HomeTabBarItem.LISTS)!!
        // A failed download leaves the badge off and, with toasts disallowed, shows no toast.
        DLManager.updateDownloadState(DownloadState.newInstance(OfflineVideo(34, 7, DownloadStatus.FAILED)))
        assertFalse(badge.blockingFirst())
        assertNull(ShadowToast.getLatestToast())

        DLManager.isToastAllowed = true
        // A completion raises the LISTS badge and marks the video as completed in the store.
        DLManager.updateDownloadState(DownloadState.newInstance(OfflineVideo(34, 7, DownloadStatus.COMPLETED)))
        assertTrue(badge.blockingFirst())
        assertTrue(store.hasCompleted(34).blockingGet())
        // The toast is posted to the main looper, so it appears only after the looper runs.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(context.getString(R.string.download_completed_message), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun checkStorageKeepsAHundredMegabytesFreeAndAlertsOncePerTenSeconds() {
        ShadowStatFs.registerStats(DLManager.downloadDir, 1_000_000, 256_000, 256_000) // 1000 MB available
        val mainLooper = shadowOf(Looper.getMainLooper())
        // 500 MiB out of 1000 available leaves 500 free, so the check passes;
        // partitionHasEnoughSpace is expected to fail even for one byte when given null.
        assertTrue(checkStorage(context, OfflineVideo(1, 1, totalBytes = 500L shl 20)))
        assertFalse(partitionHasEnoughSpace(OfflineVideo(1, 1, totalBytes = 1), null))

        // 950 MiB would leave only 50 free, so the check fails; because it runs off the main
        // thread, its alert toast appears only after the main looper is idled.
        assertFalse(Executors.newSingleThreadExecutor().submit<Boolean> { checkStorage(context, OfflineVideo(1, 1, totalBytes = 950L shl 20)) }.get())
        mainLooper.idle()
        assertEquals(1, ShadowToast.shownToastCount())
        // A second failing check soon after adds no toast, even after ten more seconds of looper
        // time, and by then showedAlert is false again.
        assertFalse(checkStorage(context, OfflineVideo(1, 1, totalBytes = 950L shl 20)))
        mainLooper.idleFor(Duration.ofSeconds(10))
        assertEquals(1, ShadowToast.shownToastCount())
        assertFalse(DLManager.showedAlert)
    }

    @Test
    fun queryStatusReadsTheRowAndReportsMissingAndFailingQueries() {
        // This anonymous DownloadManager returns the given cursor from query, so queryStatus can
        // be fed any row.
        fun managerAnswering(cursor: Cursor) = object : DownloadManager(context) {
            override fun query(query: Query) = cursor
        }
        val known = MatrixCursor(arrayOf(DownloadManager.COLUMN_STATUS)).apply { addRow(arrayOf(DownloadManager.STATUS_SUCCESSFUL)) }
        assertEquals(DownloadManager.STATUS_SUCCESSFUL, managerAnswering(known).queryStatus(7))
        // An empty cursor gives -1.
        assertEquals(-1, managerAnswering(MatrixCursor(arrayOf(DownloadManager.COLUMN_STATUS))).queryStatus(7))
        val broken = MatrixCursor(arrayOf("other")).apply { addRow(arrayOf(1)) }
        // A cursor without the status column is reported as STATUS_FAILED.
        assertEquals(DownloadManager.STATUS_FAILED, managerAnswering(broken).queryStatus(7))
    }
}
