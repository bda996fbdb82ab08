package tv.vhx

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.Fragment
import io.reactivex.disposables.CompositeDisposable
import tv.vhx.api.models.video.Video
import tv.vhx.home.HomeActivity
import tv.vhx.video.VideoDetailFragment

open class BaseFragment : Fragment() {

    /** The fragment's subscriptions, disposed with it. */
    protected val disposables = CompositeDisposable()

    /** True when the fragment handled the back press itself. */
    open fun onBackPressed(): Boolean = false

    /** Keeps the fragment's content above the tab bar. */
    open fun onTabBarHeightChanged() {
        view?.apply { setPadding(paddingLeft, paddingTop, paddingRight, (activity as? HomeActivity)?.getTabBarHeight() ?: 0) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        onTabBarHeightChanged()
        onShown()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) onShown()
    }

    /** Runs when the view is made and each time the fragment is shown again. */
    protected open fun onShown() = Unit

    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }

    /** Lists the videos' titles; a tap opens the video's detail screen. */
    protected fun showVideos(list: ListView, videos: List<Video>) {
        list.adapter = ArrayAdapter(list.context, android.R.layout.simple_list_item_1, videos.map { it.title })
        list.setOnItemClickListener { _, _, position, _ ->
            (activity as? HomeActivity)?.navigateToFragment(VideoDetailFragment.newInstance(videos[position].id, autoPlay = false))
        }
    }
}
