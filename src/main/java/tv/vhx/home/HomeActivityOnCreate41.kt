/*
 * Task that hides the home tab bar while fragments are on the back stack and shows it otherwise.
 */
package tv.vhx.home

import androidx.lifecycle.Lifecycle

internal class HomeActivityOnCreate41(private val outer: HomeActivityOnCreate4) : Runnable {
    override fun run() {
        val activity = outer.activity
        // Skipped unless the activity is at least RESUMED.
        if (activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            val fragmentManager = activity.supportFragmentManager
            if (fragmentManager.backStackEntryCount > 0) {
                activity.homeTabBarFragment?.hide()
            } else {
                activity.homeTabBarFragment?.show()
            }
        }
    }
}
