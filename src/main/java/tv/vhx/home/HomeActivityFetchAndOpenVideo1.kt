/*
 * RxJava Function that turns a fetched video into a detail fragment.
 */
package tv.vhx.home

import io.reactivex.functions.Function
import tv.vhx.api.models.video.Video
import tv.vhx.video.VideoDetailFragment

internal class HomeActivityFetchAndOpenVideo1(
        private val videoId: Long
) : Function<Video, VideoDetailFragment> {
    /**
     * Passes autoPlay = false and ignores the fetched Video, using only the stored id.
     */
    override fun apply(it: Video) = VideoDetailFragment.newInstance(videoId, autoPlay = false)
}
