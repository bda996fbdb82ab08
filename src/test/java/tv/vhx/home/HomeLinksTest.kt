/*
 * Checks how HomeActivity turns launch extras, search intents, web deep links and Branch link data
 * into screens, and how it reuses detail screens. Each test waits for the top video detail or
 * collection fragment to show a title fetched from the stub server. top picks the last such
 * fragment in the activity's fragment manager. Most tests enable browsing first, so the gate does
 * not cover the screens. The deep-link test keeps the activity controller, so it can deliver more
 * links through newIntent and check the loading dialog between them.
 */
package tv.vhx.home

import android.app.SearchManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.widget.ListView
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import tv.vhx.ApiStub
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.collection.CollectionFragment
import tv.vhx.home.Home.idle
import tv.vhx.home.Home.waitFor
import tv.vhx.home.HomeTabBarFragment.HomeTabBarItem
import tv.vhx.search.SearchFragment
import tv.vhx.video.VideoDetailFragment

@RunWith(RobolectricTestRunner::class)
class HomeLinksTest {

    /**
     * Only detail and collection screens count here, so tab and gate fragments added later do not
     * hide the screen under test.
     */
    private val HomeActivity.top get() = supportFragmentManager.fragments.lastOrNull { it is VideoDetailFragment || it is CollectionFragment }

    private fun HomeActivity.titleOf(fragment: androidx.fragment.app.Fragment?) = fragment?.view?.findViewById<TextView>(R.id.screen_title)?.text?.toString()

    /**
     * This waits up to waitFor's five seconds for the top screen's title.
     */
    private fun HomeActivity.waitForTitle(title: String) = waitFor { titleOf(top) == title }

    private fun browsing() {
        VHXApplication.preferences.isBrowsingEnabled = true
    }

    @Test
    fun launchExtrasOpenTheVideoOrTheCollection() {
        browsing()
        // A notification's data carries the id as a string.
        Home.start(Intent().putExtra(HomeActivity.LAUNCH_VIDEO_EXTRA, "34")).waitForTitle("The Harbour at Dawn")
        // The collection id is passed as a long, unlike the video id above.
        Home.start(Intent().putExtra(HomeActivity.LAUNCH_COLLECTION_EXTRA, 12L)).waitForTitle("Coastlines")
    }

    @Test
    fun aSearchIntentListsItsResultsOnTheSearchTab() {
        browsing()
        // The query arrives with the launch intent, and its results are read once the search tab
        // is selected.
        val home = Home.start(Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "harbour"))
        home.selectTab(HomeTabBarItem.SEARCH)
        idle()
        val list = (home.visibleTabFragment as SearchFragment).requireView().findViewById<ListView>(R.id.screen_list)
        // The results come from the stub server, so the count of two is awaited; the second entry
        // is expected to be Harbour Lights.
        waitFor { list.adapter?.count == 2 }
        assertEquals("Harbour Lights", list.adapter.getItem(1))
    }

    @Test
    fun deepLinksShowTheLoadingDialogAndOpenTheirScreen() {
        browsing()
        ApiStub.start()
        // The activity is launched without Home.start's long idle, so the dialog can be checked
        // before and after each link resolves.
        val controller = Home.launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.tv/video/35")))
        val home = controller.get()
        home.waitForTitle("Mountain Roads")
        // Once the video has opened, the loading dialog is dismissed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)

        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.tv/collection/12/video/36")))
        // A new link shows the dialog again at once, before any answer arrives.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        home.waitForTitle("Harbour Lights")
        // A link that names both a collection and a video opens both screens, and no screen for
        // the earlier video 35 remains.
        assertEquals("Coastlines", home.titleOf(home.supportFragmentManager.fragments.filterIsInstance<CollectionFragment>().single()))
        assertNull(home.supportFragmentManager.fragments.firstOrNull { it.arguments?.getLong("VideoDetail.videoId") == 35L })

        // The dialog also closes for this collection link, although no title is checked.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.tv/collection/99")))
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        waitFor { !ShadowDialog.getLatestDialog().isShowing }

        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.tv/video/34")))
        // Stopping the activity before the last link has resolved dismisses the dialog.
        controller.pause().stop()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun aBrowsableLinkOnTheBrandHostResolvesToTheHomeScreen() {
        browsing()
        // The link is built from the brand host resource and given the browsable category, as a
        // browser would send it.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://${Home.context.getString(R.string.branded_web_host)}/collection/12"))
        link.addCategory(Intent.CATEGORY_BROWSABLE)
        // The package manager is expected to resolve this link to HomeActivity.
        assertEquals(HomeActivity::class.java.name, Home.context.packageManager.resolveActivity(link, 0)!!.activityInfo.name)
        Home.start(link).waitForTitle("Coastlines")
    }

    @Test
    fun branchLinksOpenTheirItemAndTheGateWaitsForTheSessionOrItsTimeout() {
        val packageInfo = shadowOf(Home.context.packageManager).getInternalMutablePackageInfo(Home.context.packageName)
        // A Branch key is placed in the application metadata before launch, and browsing stays
        // disabled, so the timing of the gate can be observed.
        packageInfo.applicationInfo!!.metaData = Bundle().apply { putString("io.branch.sdk.BranchKey", "key_test_stub") }
        ApiStub.start()
        val home = Home.launch().get()
        // At 2.4 s of looper time the gate is still held back; by 2.6 s the Branch session has
        // started and the gate is shown.
        idle(2400)
        assertNull(home.findSubscriptionFragment())
        idle(200)
        assertTrue(home.branchSessionStarted)
        assertNotNull(home.findSubscriptionFragment())

        // The Branch callback is invoked directly, with link data that names collection 12 and no
        // error, and this opens that collection.
        HomeActivityInitBranch2(home).onInitFinished(JSONObject("""{"collection": 12, "+clicked_branch_link": true}"""), null)
        home.waitForTitle("Coastlines")
    }

    @Test
    fun detailScreensAreReusedAndOfflineOnlyCompletedDownloadsOpen() {
        browsing()
        val home = Home.start()
        home.navigateToFragment(VideoDetailFragment.newInstance(34, autoPlay = false))
        home.waitForTitle("The Harbour at Dawn")
        // The first detail fragment is kept to show that the second video reuses it and does not
        // stack a new one.
        val detail = home.top
        home.navigateToFragment(VideoDetailFragment.newInstance(35, autoPlay = false))
        home.waitForTitle("Mountain Roads")
        assertSame(detail, home.top)

        home.navigateToFragment(CollectionFragment.newInstance(12), "collection")
        home.waitForTitle("Coastlines")
        val collection = home.top
        // Collections are reused in the same way, even when they are navigated with a different
        // tag.
        home.navigateToFragment(CollectionFragment.newInstance(20), "other")
        home.waitForTitle("Featured")
        assertSame(collection, home.top)

        VimeoOTTApiClient.getOfflineContentApi().save(OfflineVideo(36, 1, DownloadStatus.COMPLETED))
        // Video 36 has a completed download and there is no active network, so only that video is
        // expected to open.
        shadowOf(Home.context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        home.navigateToFragment(VideoDetailFragment.newInstance(34, autoPlay = false))
        // Video 34 has no completed download, so offline it produces the check-connection toast.
        waitFor { ShadowToast.getTextOfLatestToast() == home.getString(R.string.general_errors_generic_check_connection_error) }
        // The back stack is popped before the test navigates to the downloaded video.
        home.supportFragmentManager.popBackStackImmediate()
        home.navigateToFragment(VideoDetailFragment.newInstance(36, autoPlay = false))
        waitFor { home.top is VideoDetailFragment }
    }
}
