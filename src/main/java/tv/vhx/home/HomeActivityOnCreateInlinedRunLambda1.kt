/*
 * Sets the lists tab item's notification badge from a boolean.
 */
package tv.vhx.home

import android.os.Bundle
import tv.vhx.lists.ListsFragment
import tv.vhx.lists.ListsPagerAdapter

internal class HomeActivityOnCreateInlinedRunLambda1(
        private val tabBarFragment: HomeTabBarFragment,
        private val listsTabItem: HomeTabBarFragment.HomeTabBarItem,
        private val activity: HomeActivity,
        private val savedInstanceState: Bundle?
) : (Boolean) -> Unit {
    override fun invoke(showBadge: Boolean) {
        val listsFragment = activity.visibleTabFragment as? ListsFragment
        // When the visible tab is not a ListsFragment, the index is null, which differs from
        // OFFLINE's, so a true flag shows the badge. A ListsFragment on the OFFLINE tab hides it.
        if (showBadge && listsFragment?.selectedTabIndex != ListsPagerAdapter.Tab.OFFLINE.index) {
            tabBarFragment.showNotificationBadge(listsTabItem)
        } else {
            tabBarFragment.hideNotificationBadge(listsTabItem)
        }
    }
}
