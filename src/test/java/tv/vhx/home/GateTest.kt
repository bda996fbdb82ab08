/*
 * Drives the home screen's subscription gate end to end under Robolectric. Each test starts
 * HomeActivity with Home.start against the stub API server, works the gate's views by id, and then
 * checks preferences, the offline store and which fragments remain. The helpers find the gate
 * fragment's view, click a control and run the main looper, so the click's work finishes before
 * the next step. Answers from the stub server arrive asynchronously, so outcomes that depend on
 * them are awaited with waitFor, while local validation is asserted at once. Branded.signInOnly is
 * reset after each test because one test turns it on.
 */
package tv.vhx.home

import android.content.DialogInterface
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.authentication.OAuthToken
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.branded.brandedProductApiClient
import tv.vhx.home.Home.idle
import tv.vhx.home.Home.waitFor
import tv.vhx.home.HomeTabBarFragment.HomeTabBarItem
import tv.vhx.util.Branded

@RunWith(RobolectricTestRunner::class)
class GateTest {

    /**
     * These custom getters read VHXApplication.preferences and the offline content API again on
     * each access; they are not cached when the test instance is built.
     */
    private val preferences get() = VHXApplication.preferences
    private val store get() = VimeoOTTApiClient.getOfflineContentApi()

    @After
    fun resetBrand() {
        // The renewal test sets Branded.signInOnly, and without this reset it would stay true for
        // the tests that run after it.
        Branded.signInOnly = false
    }

    /**
     * The !! throws a NullPointerException when no gate fragment is attached, so this is used only
     * while the gate is expected on screen.
     */
    private fun HomeActivity.gateView() = findSubscriptionFragment()!!.requireView()

    private fun HomeActivity.click(id: Int) {
        gateView().findViewById<TextView>(id).performClick()
        // Running the main looper for the default 100 ms lets the work the click posts, such as
        // fragment transactions, finish before the caller inspects the views.
        idle()
    }

    private fun HomeActivity.signInThroughGate(email: String, password: String) {
        // A gate left open by an earlier call is reused, so a second sign-in attempt in the same
        // test types into the same form.
        if (findSubscriptionFragment() == null) launchSubscriptionGate()
        idle()
        // The sign-in control switches the gate to its form before the email and password fields
        // are filled in and submitted.
        click(R.id.subscription_sign_in)
        gateView().findViewById<EditText>(R.id.subscription_email).setText(email)
        gateView().findViewById<EditText>(R.id.subscription_password).setText(password)
        click(R.id.subscription_submit)
    }

    private fun HomeActivity.gateMessage() = gateView().findViewById<TextView>(R.id.subscription_message).text.toString()

    @Test
    fun browsingClosesTheGate() {
        val home = Home.start()
        home.click(R.id.subscription_browse)
        assertTrue(preferences.isBrowsingEnabled)
        assertNull(home.findSubscriptionFragment())
    }

    @Test
    fun signInChecksTheFieldsAndThePassword() {
        val home = Home.start()
        home.signInThroughGate("ada@example.com", "")
        // An empty password is rejected without a server round trip, so the message is already set
        // after the click and idle.
        assertEquals(home.getString(R.string.subscription_sign_in_empty_fields_error), home.gateMessage())
        home.signInThroughGate("ada@example.com", "wrong")
        // The stub server refuses the wrong password, and its answer arrives later, so the message
        // is awaited rather than asserted.
        waitFor { home.gateMessage() == home.getString(R.string.subscription_sign_in_incorrect_password_error) }
        assertFalse(preferences.isLoggedIn)
    }

    @Test
    fun aRightSignInTellsTheObserversAndLeavesProfileForBrowse() {
        // With browsing enabled the home screen opens without the gate, so this sign-in starts
        // from the profile tab.
        preferences.isBrowsingEnabled = true
        val home = Home.start()
        home.selectTab(HomeTabBarItem.PROFILE)
        idle()
        home.profileButton().performClick()
        home.signInThroughGate("ada@example.com", "lovelace")
        // This waits until the login is stored and the gate fragment has been removed.
        waitFor { preferences.isLoggedIn && home.findSubscriptionFragment() == null }
        // For this account the test expects user id 1, authentication observers that see true, and
        // a tab that has moved from PROFILE to BROWSE.
        assertEquals(1L, preferences.userId)
        assertEquals(true, home.authenticationLiveData.value)
        assertEquals(HomeTabBarItem.BROWSE, home.homeTabBarFragment!!.selectedTabItem)
        // My list loads after sign-in, so its size of two is awaited rather than asserted.
        waitFor { VimeoOTTApiClient.brandedProductApiClient.myListManager.myList.size == 2 }
    }

    /**
     * This reads the action button of the profile screen from the visible tab.
     */
    private fun HomeActivity.profileButton() = visibleTabFragment!!.requireView().findViewById<TextView>(R.id.screen_button)

    @Test
    fun downloadsAreWipedOnlyWhenAnotherAccountSignsIn() {
        // A completed download of video 34 exists before either sign-in.
        store.save(OfflineVideo(34, 7, DownloadStatus.COMPLETED))
        // previousEmail matches the account signing in, so the download is expected to survive.
        preferences.previousEmail = "ada@example.com"
        val home = Home.start()
        home.signInThroughGate("ada@example.com", "lovelace")
        waitFor { preferences.isLoggedIn }
        assertTrue(store.hasCompleted(34).blockingGet())

        // After sign-out, previousEmail is set to a different address, and the same account signs
        // in again on a fresh activity, so this time video 34 is expected to be gone.
        VHXApplication.signOut()
        preferences.previousEmail = "grace@example.com"
        val next = Home.start()
        next.signInThroughGate("ada@example.com", "lovelace")
        waitFor { preferences.isLoggedIn }
        assertFalse(store.hasCompleted(34).blockingGet())
    }

    @Test
    fun aCustomerWhoMustRenewGetsTheGateOnlyOnAUserAction() {
        // The second test account signs in directly through the API, so the gate plays no part in
        // the sign-in.
        Home.signIn("grace@example.com", "hopper")
        val home = Home.start()
        // Two seconds of looper time pass, and the gate is expected not to appear on its own.
        idle(2000)
        assertNull(home.findSubscriptionFragment())

        // A user action brings up the gate with the renewal title.
        home.launchSubscriptionGateIfNeeded(fromUserAction = true)
        waitFor { home.findSubscriptionFragment() != null }
        assertEquals(home.getString(R.string.subscription_renew_title),
            home.gateView().findViewById<TextView>(R.id.subscription_title).text.toString())
        home.click(R.id.subscription_browse)
        assertNull(home.findSubscriptionFragment())

        // With signInOnly set, the same user action shows a dialog with the expired message, and
        // the gate stays closed.
        Branded.signInOnly = true
        home.launchSubscriptionGateIfNeeded(fromUserAction = true)
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals(home.getString(R.string.subscription_expired_message),
            ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
        assertNull(home.findSubscriptionFragment())
    }

    @Test
    fun signingOutAfterConfirmingRestartsSignedOut() {
        Home.signIn()
        val home = Home.start()
        home.selectTab(HomeTabBarItem.PROFILE)
        idle()
        // The profile tab shows the signed-in email as its title.
        assertEquals("ada@example.com", (home.visibleTabFragment!!.requireView().findViewById<TextView>(R.id.screen_title)).text)
        // The profile button opens a confirmation dialog, and pressing its positive button signs
        // out.
        home.profileButton().performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // After sign-out the email stays in previousEmail, the activity finishes, and a new
        // HomeActivity is started.
        assertFalse(preferences.isLoggedIn)
        assertEquals("ada@example.com", preferences.previousEmail)
        assertTrue(home.isFinishing)
        assertEquals(HomeActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    @Test
    fun aRefusedRefreshTokenSignsOut() {
        // With this stored token in place, starting the home screen is expected to end signed out
        // once the stub server has answered.
        preferences.privateOAuthToken = OAuthToken("expired", "revoked", 1)
        Home.start()
        waitFor { !preferences.isLoggedIn }
    }
}
