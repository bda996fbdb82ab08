/*
 * Fetches the video named by the id in its arguments when the view is made, and fills in the title
 * and description. loadNewVideo swaps the id in place and fetches again, so one fragment can show
 * several videos in turn.
 */
package tv.vhx.video

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.reactivex.android.schedulers.AndroidSchedulers
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.branded.brandedProductApiClient
import tv.vhx.extension.addToContainer
import tv.vhx.extension.debugLog

/**
 * A video's detail screen, for the video id in its arguments.
 */
class VideoDetailFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_screen, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadVideo()
    }

    /** Shows another video in this screen. */
    fun loadNewVideo(args: Bundle) {
        // putAll overwrites keys already present, so a new id replaces the old one while other
        // arguments stay.
        requireArguments().putAll(args)
        loadVideo()
    }

    /** The detail screen has no collapsed player: it is always shown whole. */
    fun isCollapsed() = false

    private fun loadVideo() {
        // A missing id reads as 0. Until the answer arrives the old title and text stay, and a
        // failure is only logged.
        VimeoOTTApiClient.brandedProductApiClient.video(requireArguments().getLong(ARG_VIDEO_ID)).get()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ video ->
                view?.findViewById<TextView>(R.id.screen_title)?.text = video.title
                view?.findViewById<TextView>(R.id.screen_text)?.apply {
                    visibility = View.VISIBLE
                    text = video.description
                }
            }) { debugLog("[ERROR] Fetching video: ${it.message}") }
            .addToContainer(disposables)
    }

    companion object {
        /**
         * Internal so that other code in the module can read the id from the arguments.
         */
        internal const val ARG_VIDEO_ID = "VideoDetail.videoId"
        private const val ARG_AUTO_PLAY = "VideoDetail.autoPlay"

        /**
         * autoPlay is stored in the arguments beside the id.
         */
        fun newInstance(videoId: Long, autoPlay: Boolean) = VideoDetailFragment().apply {
            arguments = Bundle().apply {
                putLong(ARG_VIDEO_ID, videoId)
                putBoolean(ARG_AUTO_PLAY, autoPlay)
            }
        }
    }
}
