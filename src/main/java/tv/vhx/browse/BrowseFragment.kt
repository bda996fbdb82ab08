/*
 * The browse screen. It inflates the shared screen layout with the browse title and adds a menu
 * whose media route item HomeActivity sets up.
 */
package tv.vhx.browse

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.home.HomeActivity

class BrowseFragment : BaseFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this flag, onCreateOptionsMenu is never called, so the menu and its media route
        // item would not be added.
        @Suppress("DEPRECATION")
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_screen, container, false).apply {
            findViewById<TextView>(R.id.screen_title).setText(R.string.browse_title)
        }

    @Deprecated("Deprecated in Java")
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.browse, menu)
        (activity as? HomeActivity)?.setUpMediaRouteButton(menu, R.id.media_route_menu_item)
    }
}
