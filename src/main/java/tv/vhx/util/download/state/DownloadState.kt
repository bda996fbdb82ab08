package tv.vhx.util.download.state

import tv.vhx.api.models.video.OfflineVideo

/**
 * A snapshot of an offline video's download state.
 */
class DownloadState private constructor(val video: OfflineVideo) {
    companion object {
        fun newInstance(video: OfflineVideo) = DownloadState(video.copy())
    }
}
