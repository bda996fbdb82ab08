/*
 * Checks how HomeActivity arranges its splash screen, tab fragments, subscription gate and back
 * stack, using the Home helpers to start it against the stub server and run the main looper. Some
 * tests leave browsing disabled, so a new user meets the gate; the others enable it first, so the
 * tabs show directly. Child screens are simulated by pushing an empty fragment onto a tab's child
 * back stack. The back tests rely on Home.back waiting out its real-time window before each press.
 */
package tv.vhx.home

import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.fragment.app.Fragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.browse.BrowseFragment
import tv.vhx.home.Home.back
import tv.vhx.home.Home.idle
import tv.vhx.home.HomeTabBarFragment.HomeTabBarItem
import tv.vhx.lists.ListsFragment
import tv.vhx.search.SearchFragment
import tv.vhx.video.VideoDetailFragment

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {

    /**
     * The splash view is expected to be gone once start-up has finished.
     */
    private val HomeActivity.splash get() = findViewById<View>(R.id.splashscreen)

    private fun HomeActivity.addChildTo(tab: Fragment) {
        // An empty fragment on the tab's child back stack gives back and reselect something to
        // pop.
        tab.childFragmentManager.beginTransaction().add(Fragment(), "child").addToBackStack("child").commit()
        idle()
    }

    @Test
    fun aNewUserGetsTheWelcomeGateOverBrowse() {
        val home = Home.start()
        assertEquals(HomeTabBarItem.BROWSE, home.homeTabBarFragment!!.selectedTabItem)
        assertTrue(home.visibleTabFragment is BrowseFragment)
        assertNotNull(home.findSubscriptionFragment())
        assertEquals(View.GONE, home.splash.visibility)
    }

    @Test
    fun aUserWhoMayBrowseGetsTheTabsWithoutSplashOrGate() {
        VHXApplication.preferences.isBrowsingEnabled = true
        // The activity is launched with Home.launch and idled here, so the controller is kept for
        // recreate.
        val controller = Home.launch()
        idle(3000)
        val home = controller.get()
        assertNull(home.findSubscriptionFragment())
        assertEquals(View.GONE, home.splash.visibility)

        home.selectTab(HomeTabBarItem.SEARCH)
        idle()
        // Recreating the activity is expected to restore the SEARCH tab and its fragment.
        val restored = controller.recreate().get()
        assertEquals(HomeTabBarItem.SEARCH, restored.homeTabBarFragment!!.selectedTabItem)
        assertTrue(restored.visibleTabFragment is SearchFragment)
    }

    @Test
    fun selectingATabShowsItAndReselectingPopsItsChildStack() {
        VHXApplication.preferences.isBrowsingEnabled = true
        val home = Home.start()
        home.selectTab(HomeTabBarItem.LISTS)
        idle()
        val lists = home.visibleTabFragment as ListsFragment
        assertFalse(lists.isHidden)
        assertTrue(home.browseFragment.isHidden)

        home.addChildTo(lists)
        // Reselecting the current tab pops every entry of its child stack.
        home.selectTab(HomeTabBarItem.LISTS)
        idle()
        assertEquals(0, lists.childFragmentManager.backStackEntryCount)
    }

    @Test
    fun backPopsTheChildStackThenTheScreensThenQuitsInTwoSteps() {
        VHXApplication.preferences.isBrowsingEnabled = true
        val home = Home.start()
        home.addChildTo(home.browseFragment)
        // The first back pops the child stack of the browse tab.
        home.back()
        assertEquals(0, home.browseFragment.childFragmentManager.backStackEntryCount)

        // A detail screen goes onto the activity's own back stack, and the next back empties it.
        home.navigateToFragment(VideoDetailFragment.newInstance(34, autoPlay = false))
        idle()
        assertEquals(1, home.supportFragmentManager.backStackEntryCount)
        home.back()
        assertEquals(0, home.supportFragmentManager.backStackEntryCount)

        // At the root, back only shows the quit toast and leaves the activity running.
        home.back()
        assertEquals(home.getString(R.string.general_quit_app_message_text_google), ShadowToast.getTextOfLatestToast())
        assertFalse(home.isFinishing)
        // Below SDK 30 a text toast has a view, which the system shows; the second press finds it
        // on screen. Robolectric's toast has none, so the test gives it one and shows it.
        val toast = ShadowToast.getLatestToast().apply { @Suppress("DEPRECATION") view = TextView(home) }
        @Suppress("DEPRECATION") home.windowManager.addView(toast.view, WindowManager.LayoutParams())
        // The second press, made while the toast is on screen, finishes the activity.
        home.onBackPressed()
        assertTrue(home.isFinishing)
    }

    @Test
    fun backKeepsTheWelcomeGateUntilBrowsingIsAllowed() {
        val home = Home.start()
        // While the gate is up and browsing is not allowed, back keeps the gate and shows exactly
        // one toast.
        home.back()
        assertNotNull(home.findSubscriptionFragment())
        assertEquals(1, ShadowToast.shownToastCount())

        VHXApplication.preferences.isBrowsingEnabled = true
        // Once browsing is allowed, the same press removes the gate.
        home.back()
        assertNull(home.findSubscriptionFragment())
    }
}
