/*
 * Plain JVM tests, run without the Robolectric runner, of how a stored download status and reason
 * map to the status the UI shows, and of which offline videos DrmDownloadableFilter accepts.
 */
package tv.vhx.util.download

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.api.models.video.DownloadStatus.Reason
import tv.vhx.api.models.video.OfflineVideo

class DownloadRulesTest {

    @Test
    fun collapsesEveryStatusIntoWhatTheUiShows() {
        val expected = mapOf(
            DownloadStatus.IN_PROGRESS to VideoDownloadStatus.DOWNLOADING,
            DownloadStatus.QUEUED to VideoDownloadStatus.DOWNLOADING,
            DownloadStatus.FETCHING_INFO to VideoDownloadStatus.DOWNLOADING,
            DownloadStatus.COMPLETED to VideoDownloadStatus.DOWNLOADED,
            DownloadStatus.FAILED to VideoDownloadStatus.NOT_DOWNLOADED,
            DownloadStatus.STOPPED to VideoDownloadStatus.NOT_DOWNLOADED
        )
        // Reason UNKNOWN is passed, so only the status decides the result.
        expected.forEach { (status, shown) -> assertEquals(shown, VideoDownloadStatus.from(status, Reason.UNKNOWN)) }
    }

    @Test
    fun aPauseWaitsForAConnectionOnlyForConnectivityReasons() {
        // A pause maps to WAITING_CONNECTION for the WiFi and no-connection reasons; with an
        // unknown reason it counts as still downloading.
        assertEquals(VideoDownloadStatus.WAITING_CONNECTION, VideoDownloadStatus.from(DownloadStatus.PAUSED, Reason.WAITING_WIFI))
        assertEquals(VideoDownloadStatus.WAITING_CONNECTION, VideoDownloadStatus.from(DownloadStatus.PAUSED, Reason.NO_CONNECTION))
        assertEquals(VideoDownloadStatus.DOWNLOADING, VideoDownloadStatus.from(DownloadStatus.PAUSED, Reason.UNKNOWN))
    }

    @Test
    fun drmFilterKeepsDrmVideosThatAreNotWaitingForAConnection() {
        // DrmDownloadableFilter is called as a function. It accepts DRM videos that are completed
        // or paused for an unknown reason, and it rejects one paused for WiFi and a non-DRM one.
        assertTrue(DrmDownloadableFilter(OfflineVideo(1, 1, DownloadStatus.COMPLETED, isDrm = true)))
        assertTrue(DrmDownloadableFilter(OfflineVideo(1, 1, DownloadStatus.PAUSED, Reason.UNKNOWN, isDrm = true)))
        assertFalse(DrmDownloadableFilter(OfflineVideo(1, 1, DownloadStatus.PAUSED, Reason.WAITING_WIFI, isDrm = true)))
        assertFalse(DrmDownloadableFilter(OfflineVideo(1, 1, DownloadStatus.COMPLETED, isDrm = false)))
    }
}
