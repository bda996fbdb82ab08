/*
 * Starts the home screen under Robolectric to check three things: its Cast wiring, its choice of
 * subscription handler by installer, and the fetches and badge of a signed-in start. The Cast test
 * binds the real player service so that its stopping can be observed. The Amazon test changes the
 * installer package before a second start.
 */
package tv.vhx.home

import android.content.ComponentName
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.view.menu.MenuBuilder
import androidx.mediarouter.app.MediaRouteButton
import com.amazon.device.iap.internal.d as AmazonPurchasing
import com.amazon.device.iap.internal.model.UserDataBuilder
import com.amazon.device.iap.internal.model.UserDataResponseBuilder
import com.amazon.device.iap.model.RequestId
import com.amazon.device.iap.model.UserDataResponse
import com.google.android.gms.cast.framework.CastSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sun.misc.Unsafe
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.branded.brandedProductApiClient
import tv.vhx.home.Home.idle
import tv.vhx.home.Home.waitFor
import tv.vhx.home.HomeTabBarFragment.HomeTabBarItem
import tv.vhx.inapp.AmazonSubscriptionHandler
import tv.vhx.video.VideoDetailFragment
import tv.vhx.video.playback.VHXPlayerService

@RunWith(RobolectricTestRunner::class)
class CastAmazonStartUpTest {

    @Test
    fun theMediaRouteButtonIsLeftAloneWithoutPlayServices() {
        val home = Home.start()
        val menu = MenuBuilder(home).also { home.menuInflater.inflate(R.menu.browse, it) }
        home.setUpMediaRouteButton(menu, R.id.media_route_menu_item)
        // Robolectric has no Play Services, so the button keeps an empty route selector.
        assertTrue((menu.findItem(R.id.media_route_menu_item).actionView as MediaRouteButton).routeSelector.isEmpty)
    }

    @Test
    fun castSessionsPadTheTabAndStopThePlayerUnlessAVideoIsShown() {
        VHXApplication.preferences.isBrowsingEnabled = true
        val home = Home.start()
        val service = Robolectric.setupService(VHXPlayerService::class.java)
        // Makes a bind to VHXPlayerService connect with this service's own binder, so the home
        // screen works with the instance checked below.
        shadowOf(Home.context).setComponentNameAndServiceForBindService(ComponentName(home, VHXPlayerService::class.java), service.onBind(null))
        // The listener ignores its session, which only the Cast framework can make whole.
        val unsafe = Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as Unsafe
        val session = unsafe.allocateInstance(CastSession::class.java) as CastSession
        // Padding is reset to 0 so the assertion sees only what the session start adds.
        val tab = home.visibleTabFragment!!.requireView().apply { setPadding(0, 0, 0, 0) }

        // Starting a session pads the visible tab's bottom by exactly the tab bar height.
        home.castSessionListener.onSessionStarted(session, "session")
        assertTrue(tab.paddingBottom > 0)
        assertEquals(home.getTabBarHeight(), tab.paddingBottom)

        home.navigateToFragment(VideoDetailFragment.newInstance(34, autoPlay = false))
        idle()
        home.castSessionListener.onSessionEnding(session)
        idle()
        // While the video detail screen is shown, a session ending leaves the player service
        // running.
        assertFalse(shadowOf(service).isStoppedBySelf)
        home.supportFragmentManager.popBackStackImmediate()
        home.castSessionListener.onSessionEnding(session)
        idle()
        // Once the detail screen is popped, the same ending makes the service stop itself.
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun amazonInstallsRegisterTheListenerThatKeepsWhatTheStoreSends() {
        val listener = AmazonSubscriptionHandler.getAmazonPurchasingListener()
        // A default install gets the base subscription handler.
        assertFalse(Home.start().subscriptionHandler is AmazonSubscriptionHandler)
        assertNotSame(listener, AmazonPurchasing.e().a())

        // Setting this installer package makes the next start choose AmazonSubscriptionHandler;
        // the call is deprecated, hence the suppression.
        @Suppress("DEPRECATION") Home.context.packageManager.setInstallerPackageName(Home.context.packageName, "com.amazon.venezia")
        assertTrue(Home.start().subscriptionHandler is AmazonSubscriptionHandler)
        assertSame(listener, AmazonPurchasing.e().a())
        // A successful user-data response is kept in the companion's userData.
        listener.onUserDataResponse(UserDataResponseBuilder().setRequestId(RequestId())
            .setRequestStatus(UserDataResponse.RequestStatus.SUCCESSFUL)
            .setUserData(UserDataBuilder().setUserId("amazon-user").setMarketplace("US").build()).build())
        assertEquals("amazon-user", AmazonSubscriptionHandler.userData!!.userId)
    }

    @Test
    fun aSignedInStartFetchesMyListAndTheHeartbeatAndShowsTheListsBadge() {
        Home.signIn()
        val home = Home.start()
        // Waits for the background fetches of a signed-in start: the heartbeat setting of 30 and
        // the two list entries from the stub.
        waitFor { VHXApplication.preferences.segmentHeartbeatFrequency == 30 }
        waitFor { VimeoOTTApiClient.brandedProductApiClient.myListManager.myList.size == 2 }
        home.selectTab(HomeTabBarItem.LISTS)
        idle()
        // The Lists tab shows both entries from the cached list.
        assertEquals(2, home.visibleTabFragment!!.requireView().findViewById<ListView>(R.id.screen_list).adapter.count)

        home.selectTab(HomeTabBarItem.BROWSE)
        // Raised while another tab is showing, the badge reaches the Lists tab's text as a
        // trailing dot.
        NotificationBadgeManager.showBadge(HomeTabBarItem.LISTS, true)
        val listsTab = home.homeTabBarFragment!!.requireView().findViewWithTag<TextView>(HomeTabBarItem.LISTS)
        waitFor { listsTab.text.endsWith("●") }
    }
}
