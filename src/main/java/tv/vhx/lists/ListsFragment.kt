/*
 * Shows the user's list in the shared screen layout. It refreshes the list from the server when
 * told the user signed in, and shows the cached list when shown or signed out.
 */
package tv.vhx.lists

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import io.reactivex.android.schedulers.AndroidSchedulers
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.branded.brandedProductApiClient
import tv.vhx.extension.addToContainer
import tv.vhx.extension.debugLog
import tv.vhx.home.HomeTabBarFragment.HomeTabBarItem
import tv.vhx.home.NotificationBadgeManager
import tv.vhx.util.AuthenticationObserver

/**
 * The signed-in user's list. Showing it lowers the Lists badge.
 */
class ListsFragment : BaseFragment(), AuthenticationObserver {

    /**
     * Read through the branded client on each access rather than held in a field.
     */
    private val myListManager get() = VimeoOTTApiClient.brandedProductApiClient.myListManager

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_screen, container, false).apply {
            findViewById<TextView>(R.id.screen_title).setText(R.string.lists_title)
        }

    override fun onAuthenticateStateChanged(isLoggedIn: Boolean) {
        if (isLoggedIn) {
            // On failure the error is only logged, and the screen keeps what it showed.
            myListManager.refreshMyList()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ showMyList() }) { debugLog("[ERROR] Fetching my list: ${it.message}") }
                .addToContainer(disposables)
        } else {
            showMyList()
        }
    }

    /**
     * Clears the Lists badge and redraws from the cached list without a fetch.
     */
    override fun onShown() {
        NotificationBadgeManager.showBadge(HomeTabBarItem.LISTS, false)
        showMyList()
    }

    private fun showMyList() {
        view?.findViewById<ListView>(R.id.screen_list)?.let {
            // Decides by the stored login state, not by a caller's flag, and shows an empty list
            // when signed out. With no view yet it does nothing.
            showVideos(it, if (VHXApplication.preferences.isLoggedIn) myListManager.myList else emptyList())
        }
    }
}
