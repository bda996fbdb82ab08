/*
 * Loads a collection by the id in its arguments, fills in the title and video list when it
 * arrives, and keeps it for isCategoryFragment. The arguments bundle holds the state:
 * loadCollection rewrites it and reloads. A pending video id is removed after one successful load,
 * so it opens only once. Load subscriptions go into the fragment's disposables.
 */
package tv.vhx.collection

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import io.reactivex.android.schedulers.AndroidSchedulers
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.branded.brandedProductApiClient
import tv.vhx.extension.addToContainer
import tv.vhx.extension.debugLog
import tv.vhx.home.HomeActivity
import tv.vhx.video.VideoDetailFragment

/**
 * A collection's screen, for the collection id in its arguments. With a video id too, the video
 * opens once the collection has loaded.
 */
class CollectionFragment : BaseFragment() {

    private var collection: Collection? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_screen, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Loading after the view exists lets the result find the title and list views. A result
        // that arrives with no view skips them through the null view.
        load()
    }

    /**
     * False until a collection has loaded.
     */
    fun isCategoryFragment() = collection?.isCategory == true

    fun loadCollection(args: Bundle) {
        requireArguments().apply {
            // The old video id is cleared first, so new args without one do not reopen the
            // previous video.
            remove(ARG_VIDEO_ID)
            putAll(args)
        }
        load()
    }

    private fun load() {
        val arguments = requireArguments()
        VimeoOTTApiClient.brandedProductApiClient.collection(arguments.getLong(ARG_COLLECTION_ID)).get()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ loaded ->
                collection = loaded
                view?.findViewById<TextView>(R.id.screen_title)?.text = loaded.title
                view?.findViewById<ListView>(R.id.screen_list)?.let { showVideos(it, loaded.videos) }
                if (arguments.containsKey(ARG_VIDEO_ID)) {
                    val videoId = arguments.getLong(ARG_VIDEO_ID)
                    // Removed before navigating, so a later reload, such as loadCollection without
                    // a video id, does not open the video again.
                    arguments.remove(ARG_VIDEO_ID)
                    (activity as? HomeActivity)?.navigateToFragment(VideoDetailFragment.newInstance(videoId, autoPlay = false))
                }
            }) { debugLog("[ERROR] Fetching collection: ${it.message}") }
            .addToContainer(disposables)
    }

    companion object {
        private const val ARG_COLLECTION_ID = "Collection.collectionId"
        private const val ARG_VIDEO_ID = "Collection.videoId"

        fun newInstance(collectionId: Long, videoId: Long? = null) = CollectionFragment().apply {
            arguments = Bundle().apply {
                putLong(ARG_COLLECTION_ID, collectionId)
                videoId?.let { putLong(ARG_VIDEO_ID, it) }
            }
        }
    }
}
