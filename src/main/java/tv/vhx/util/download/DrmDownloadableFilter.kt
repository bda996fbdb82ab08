/*
 * Selects offline videos that carry DRM and are not waiting for a connection, for use as a
 * predicate.
 */
package tv.vhx.util.download

import tv.vhx.api.models.video.OfflineVideo

object DrmDownloadableFilter: (OfflineVideo) -> Boolean {

    override fun invoke(video: OfflineVideo): Boolean {
        return video.hasDrm() && !video.isWaitingConnection()
    }

}
