/*
 * Callback that moves the outer step's activity to a prepared VideoDetailFragment.
 */
package tv.vhx.home

import tv.vhx.video.VideoDetailFragment

internal class HomeActivityFetchAndOpenVideo21(
        private val outer: HomeActivityFetchAndOpenVideo2,
        private val fragment: VideoDetailFragment
) : () -> Unit {
    override fun invoke() {
        // Uses the video id as text for the navigation tag.
        outer.activity.navigateToFragment(fragment, outer.videoId.toString())
    }
}
