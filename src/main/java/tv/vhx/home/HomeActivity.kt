/*
 * Runs the app's home screen: four tab fragments share one container and are switched by hiding
 * and showing, while video, collection and subscription screens are pushed onto the activity back
 * stack above them. Launch intents, Branch sessions and link paths are turned into video or
 * collection ids, which are fetched and then opened through navigateToFragment and navigateTo. The
 * lifecycle callbacks set up and tear down the subscription handler, Amazon purchasing queries,
 * authentication observers and the splash screen. Every Rx subscription goes into one
 * CompositeDisposable that is cleared in onStop. Back presses go first to the visible tab's child
 * stack, then to the activity stack, and finally to a press-twice-to-quit toast.
 */
package tv.vhx.home

import android.app.SearchManager
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.amazon.device.iap.PurchasingService
import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import androidx.mediarouter.app.MediaRouteButton
import io.branch.referral.Branch
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.rxkotlin.zipWith
import io.reactivex.schedulers.Schedulers
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.VimeoOttPlayerActivity
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.client.local.legacy.LegacyDatabaseMigration
import tv.vhx.api.RestClient
import tv.vhx.api.subscription.SubscriptionManager
import tv.vhx.branded.BrandedManager
import tv.vhx.branded.brandedProductApiClient
import tv.vhx.browse.BrowseFragment
import tv.vhx.collection.CollectionFragment
import tv.vhx.dialog.LoadingDialog
import tv.vhx.extension.addToContainer
import tv.vhx.extension.applyTheme
import tv.vhx.extension.createSubscriptionHandler
import tv.vhx.extension.debugLog
import tv.vhx.extension.lazyBind
import tv.vhx.firebase.parseNotificationData
import tv.vhx.home.HomeTabBarFragment.HomeTabBarItem
import tv.vhx.inapp.AmazonSubscriptionHandler
import tv.vhx.inapp.SubscriptionHandler
import tv.vhx.lists.ListsFragment
import tv.vhx.permission.PermissionManager
import tv.vhx.profile.ProfileFragment
import tv.vhx.search.SearchFragment
import tv.vhx.ui.subscription.LaunchAnimation
import tv.vhx.ui.subscription.LaunchOptions
import tv.vhx.ui.subscription.SubscriptionFragment
import tv.vhx.util.AuthenticationObserver
import tv.vhx.util.Branded
import tv.vhx.util.Device
import tv.vhx.util.download.ConnectivityHelper
import tv.vhx.util.download.manager.DLManager
import tv.vhx.util.download.manager.offlineContentApi
import tv.vhx.video.VideoDetailFragment

open class HomeActivity : VimeoOttPlayerActivity() {

    /**
     * Read once when the activity is constructed; the search fragment below is built from its id
     * and color.
     */
    private val product = BrandedManager.getBrandedProduct()
    /**
     * Nullable, and every use goes through ?., so the splash steps do nothing when the layout
     * lacks these views.
     */
    private val splashScreen: View? by lazyBind(R.id.splashscreen)
    private val splashScreenImageView: ImageView? by lazyBind(R.id.splashscreen_imageview)

    /**
     * One eager instance per tab. navigateToTab adds one of these only when no fragment with the
     * tab's name tag exists, so after a restore the restored fragment is used instead.
     */
    internal val browseFragment = BrowseFragment()
    private val searchFragment = SearchFragment.newInstance(product.id, product.color)
    private val listsFragment = ListsFragment()
    private val profileFragment = ProfileFragment()

    /**
     * Receives every Rx subscription made here, including those from onCreate and the deep-link
     * fetches; onStop clears it.
     */
    private var compositeDisposable = CompositeDisposable()
    /**
     * Main-looper handler that holds only the delayed pops and end action of clearNavigationStack,
     * so onSaveInstanceState can cancel exactly those.
     */
    private val popBackStackHandler = Handler(Looper.getMainLooper())

    /**
     * A set, so an observer added both by registerAuthenticationObservers and by navigateTo is
     * stored once. It is filled in onResume and emptied in onPause, so onSubscribeSuccess notifies
     * observers only while the activity is resumed.
     */
    private val authenticationObservers: MutableSet<AuthenticationObserver> = mutableSetOf()

    private var branchLinkFollowed: String = ""

    /**
     * Looked up on every access by container id; null when the layout has no tab bar fragment.
     */
    internal val homeTabBarFragment: HomeTabBarFragment?
        get() = supportFragmentManager.findFragmentById(R.id.home_tab_bar) as? HomeTabBarFragment

    /**
     * Name of the tab item whose fragment is currently shown. It is set only after a tab
     * transaction commits and is kept across recreation through the saved bundle; while it is
     * null, visibleTabFragment is null.
     */
    private var visibleTabFragmentTag: String? = null
    internal val visibleTabFragment: BaseFragment?
        get() = supportFragmentManager.findFragmentByTag(visibleTabFragmentTag) as? BaseFragment

    /**
     * Receives the new login state from onSubscribeSuccess, only when the login state or the
     * permission status changed.
     */
    val authenticationLiveData: MutableLiveData<Boolean> = MutableLiveData()

    var subscriptionHandler: SubscriptionHandler? = null

    /**
     * Set to true by the 2500 ms fallback in initBranch, and returned by
     * shouldResumeSubscribeDialog.
     */
    internal var branchSessionStarted = false

    /**
     * Login state as last acted on; onSubscribeSuccess compares it with the current preference to
     * detect a change.
     */
    private var isAuthenticated = false;
    /**
     * Time of the last navigateTo commit; onBackPressed ignores presses within
     * BACK_DISABLED_DURATION of it.
     */
    private var lastFragmentCommit = 0L

    private var loadingDialog: LoadingDialog? = null

    /**
     * Kept so a second back press can tell whether the quit toast is still on screen.
     */
    private var quitMessage: Toast? = null

    // Payment
    private var subscriptionFragmentLaunchOptions: LaunchOptions? = null

    /**
     * Restores the tab state and handles the launch intent before tabs are selected, then starts
     * the background refreshes for a logged-in user.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyTheme(this)

        setContentView(R.layout.activity_home)
        isAuthenticated = VHXApplication.preferences.isLoggedIn
        // Restored before the tab is selected, so navigateToTab finds the restored tab fragment as
        // the current one instead of treating the screen as empty.
        visibleTabFragmentTag = savedInstanceState?.getString(VISIBLE_TAB_FRAGMENT_TAG)
        handleIntent(intent)

        // The listener is installed before selectTabItem, so the initial selection can be routed
        // to navigateToTab.
        homeTabBarFragment?.also { homeTabBarFragment ->
            homeTabBarFragment.setOnTabSelectedListener {
                navigateToTab(it)
            }
            // Falls back to BROWSE when there is no saved state, no saved name, or findByName
            // finds no match.
            val selectedTab = if (savedInstanceState != null) {
                savedInstanceState.getString(CURRENT_TAB_TAG)?.let {
                    HomeTabBarItem.findByName(it)
                } ?: HomeTabBarItem.BROWSE
            } else {
                HomeTabBarItem.BROWSE
            }
            homeTabBarFragment.selectTabItem(selectedTab)

            // The badge source may be null, in which case no badge is ever shown. The work runs on
            // io, and badge updates are applied on the main thread.
            NotificationBadgeManager.getBadgeObservable(HomeTabBarItem.LISTS)?.also { badgeObservable ->
                badgeObservable.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(
                        onNext = { showBadge ->
                            homeTabBarFragment.showBadge(HomeTabBarItem.LISTS, showBadge)
                        },
                        onError = { it.printStackTrace() }
                    )
                    .addToContainer(compositeDisposable)
            }
        }

        // For a logged-in user only: refreshes My List, ignoring the result and logging any error,
        // and fetches purchases.
        if (VHXApplication.preferences.isLoggedIn) {
            VimeoOTTApiClient.brandedProductApiClient.myListManager.refreshMyList()
                .subscribe({ }) { throwable: Throwable ->
                    debugLog("[ERROR] Fetching my list: ${throwable.message}")
                }.addToContainer(compositeDisposable)

            fetchPurchases()
        }

        // Any change to the activity back stack rebuilds the options menu, so the menu matches the
        // fragment now on top.
        supportFragmentManager.addOnBackStackChangedListener {
            invalidateOptionsMenu()
        }

        // The listener is registered only for Amazon installs with configured subscription ids;
        // the same condition gates the purchasing queries in onResume.
        if (VHXApplication.wasInstalledFromAmazon && Branded.subscriptionIds.isNotEmpty()) {
            PurchasingService.registerListener(applicationContext, AmazonSubscriptionHandler.getAmazonPurchasingListener())
        }

        // Enabling browsing makes launchSubscriptionGateIfNeeded skip the welcome gate for a
        // logged-out user, and lets dismissSplashScreen fade the splash.
        if (Branded.hideWelcomeGate) {
            VHXApplication.preferences.isBrowsingEnabled = true
        }

        // Only heartbeatFrequency is taken from the settings; the empty error handler drops any
        // failure.
        VimeoOTTApiClient.publicApi.getSegmentSettings()
            .observeOn(Schedulers.io())
            .subscribeOn(Schedulers.io())
            .subscribe({ AnalyticsClient.heartbeatFrequency = it.heartbeatFrequency }, {})
            .addToContainer(compositeDisposable)
    }

    override fun onStart() {
        super.onStart()
        // Created once and kept across stop and start; onDestroy releases it.
        if (subscriptionHandler == null) {
            subscriptionHandler = createSubscriptionHandler(this)
        }

        // With a Branch key, the gate check is run by initBranch's fallback; without one,
        // onResumeFragments schedules it.
        if (Branded.branchKey.isNotBlank()) {
            initBranch()
        }
    }

    override fun onResumeFragments() {
        super.onResumeFragments()
        // Without Branch and with the welcome gate shown, the gate check runs
        // SPLASH_SCREEN_DURATION (1500 ms by default) after each fragment resume.
        if (Branded.branchKey.isBlank() && !Branded.hideWelcomeGate) {
            VHXApplication.uiHandler.postDelayed(
                {
                    launchSubscriptionGateIfNeeded()
                }, SPLASH_SCREEN_DURATION
            )
        }
    }

    override fun onResume() {
        super.onResume()
        subscriptionHandler?.onResume()

        // The splash stays up until the migration calls back, and then it fades only if
        // dismissSplashScreen's conditions hold.
        LegacyDatabaseMigration.migrate {
            dismissSplashScreen()
        }

        // Paired with unregisterAuthenticationObservers in onPause, so the set is rebuilt from the
        // current fragments on every resume.
        registerAuthenticationObservers()

        DLManager.isToastAllowed = true

        // setup observer for invalid refresh token handling.
        RestClient.getInvalidRefreshTokenLiveData()?.observe(this, Observer<String> { signOut() })

        // The answers arrive at the Amazon listener registered in onCreate; passing true asks for
        // the full purchase history, not only the changes since the last call.
        if (VHXApplication.wasInstalledFromAmazon && Branded.subscriptionIds.isNotEmpty()) {
            PurchasingService.getUserData()
            PurchasingService.getPurchaseUpdates(true)
            PurchasingService.getProductData(Branded.subscriptionIds)
        }
    }

    override fun onPause() {
        super.onPause()
        unregisterAuthenticationObservers()
        // Removes the observer added in onResume, so returning to the foreground does not stack a
        // second signOut observer.
        RestClient.getInvalidRefreshTokenLiveData().removeObservers(this)

        // No download toasts while in the background
        DLManager.isToastAllowed = false
    }

    override fun onStop() {
        // clear() rather than dispose(), so the container still accepts subscriptions after a
        // restart. Subscriptions made in onCreate are not recreated by onStart. A deep link's
        // fetch ends with them, so its loading dialog goes too.
        compositeDisposable.clear()
        dismissLoadingDialog()
        super.onStop()
    }

    override fun onDestroy() {
        subscriptionHandler?.onDestroy()
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Drops pending back stack pops and the deferred deep-link fetch from
        // clearNavigationStack, because popping after the state is saved makes FragmentManager
        // throw.
        popBackStackHandler.removeCallbacksAndMessages(null)
        outState.putString(VISIBLE_TAB_FRAGMENT_TAG, visibleTabFragmentTag)
        // Stores null when there is no tab bar, which restores as BROWSE.
        outState.putString(CURRENT_TAB_TAG, homeTabBarFragment?.selectedTabItem?.name)
        super.onSaveInstanceState(outState)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // handleIntent receives the new intent directly; setIntent is needed so later reads of
        // intent, such as intent.data in initBranch on the next onStart, see it.
        handleIntent(intent)
        setIntent(intent)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Reload the splash image for the new configuration
        splashScreenImageView?.setImageResource(R.drawable.android_splash)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Passes results through to the subscription handler; nothing here is handled by this
        // activity itself.
        subscriptionHandler?.onActivityResult(requestCode, resultCode, data)
    }

    // Navigation
    fun navigateToTab(homeTabBarItem: HomeTabBarItem) {
        // Covers three cases: no tab shown yet (show or add without hiding), the same tab
        // reselected (reset its inner stack), or a different tab (hide the current one, then show
        // or add the target).
        var transaction: FragmentTransaction?
        var fragmentToNavigate = supportFragmentManager.findFragmentByTag(homeTabBarItem.name) as? BaseFragment
        var currentTabFragment: BaseFragment? = visibleTabFragment
        if (currentTabFragment == null) {
            transaction = supportFragmentManager.beginTransaction()
        } else if (fragmentToNavigate == currentTabFragment) {
            currentTabFragment?.also { tabFragment ->
                with(tabFragment.childFragmentManager) {
                    if (backStackEntryCount > 0) {
                        val firstEntry = getBackStackEntryAt(0)
                        popBackStack(firstEntry.name, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                    }
                }
            }
            return
        } else {
            // The old tab is hidden, not removed, so its state and child stack survive until it is
            // shown again.
            transaction = supportFragmentManager.beginTransaction()
                .hide(currentTabFragment)
        }

        transaction?.also { tx ->
            tx.setCustomAnimations(R.anim.fast_entrance, R.anim.slow_fade_out)
            tx.setReorderingAllowed(true)
            // tx.show returns the transaction, so the run branch is reached only when no fragment
            // with the tab's tag exists yet.
            fragmentToNavigate?.takeIf { tx.show(it) != null } ?: run {
                // Adds the eager instance under the tab's name, so later findFragmentByTag calls
                // and visibleTabFragmentTag refer to it.
                val newFragment: BaseFragment = when (homeTabBarItem) {
                    HomeTabBarItem.BROWSE -> browseFragment
                    HomeTabBarItem.SEARCH -> searchFragment
                    HomeTabBarItem.LISTS -> listsFragment
                    HomeTabBarItem.PROFILE -> profileFragment
                }
                fragmentToNavigate = newFragment
                tx.add(R.id.tab_content_container, newFragment, homeTabBarItem.name)
            }
            // The tag changes only once the transaction commits, so visibleTabFragment keeps
            // returning the old tab until then.
            tx.runOnCommit {
                visibleTabFragmentTag = homeTabBarItem.name
            }
            // Allows a tab switch after the state is saved without throwing, at the cost of that
            // change possibly not being restored.
            tx.commitAllowingStateLoss()
        }
    }

    /**
     * Selects through the tab bar rather than calling navigateToTab; does nothing when the tab bar
     * is absent.
     */
    fun selectTab(homeTabBarItem: HomeTabBarItem) {
        homeTabBarFragment?.selectTabItem(homeTabBarItem)
    }

    private fun openSignOutDialog() {
        // OK runs signOut; Cancel only dismisses the dialog.
        AlertDialog.Builder(this, R.style.ThemedDialog)
                .setTitle(R.string.settings_dialog_sign_out_confirmation_title_text)
                .setMessage(R.string.settings_dialog_sign_out_confirmation_message_text)
                .setCancelable(false)
                .setPositiveButton(R.string.general_ok_button) { _: DialogInterface?, _: Int -> signOut() }
                .setCancelable(true)
                .setNegativeButton(R.string.general_cancel_button, null)
                .show()
    }

    /**
     * Also reached when RestClient's invalid refresh token LiveData fires while the activity is
     * resumed.
     */
    fun signOut() {
        VHXApplication.signOut()
        VHXApplication.restart(this)
    }

    override fun onSessionEnding() {
        // Stops the player service when the session ends, unless a video detail fragment that is
        // not being removed is the visible fragment.
        findFragment<VideoDetailFragment>(supportFragmentManager)?.also { videoFragment ->
            if (!isFragmentVisible(videoFragment)) {
                requestVHXPlayerService { it.stopSelf() }
            }
        } ?: run {
            requestVHXPlayerService { it.stopSelf() }
        }
        super.onSessionEnding()
    }

    // Wait dialog
    internal fun showLoadingDialog() {
        // Shows at most one dialog; further calls keep the existing one until
        // dismissLoadingDialog.
        if (loadingDialog == null) {
            loadingDialog = LoadingDialog.show(this)
        }
    }

    internal fun dismissLoadingDialog() {
        // With no dialog showing this does nothing, so each fetch's success and error paths can
        // call it unconditionally.
        loadingDialog?.dismiss()
        loadingDialog = null
    }

    // Branch
    private fun initBranch() {
        // Fallback run 2500 ms after onStart: if nothing has marked the Branch session as started
        // by then, it marks it and runs the gate check. It is scheduled again on every onStart.
        Handler().postDelayed(
            {
                if (!branchSessionStarted) {
                    branchSessionStarted = true

                    if (!Branded.hideWelcomeGate) {
                        launchSubscriptionGateIfNeeded()
                    }
                }
            }, 2500)

        // Starts the Branch session for the link carried in the current intent's data; results are
        // handled by HomeActivityInitBranch2.
        Branch.getInstance(VHXApplication.getContext()).initSession(
            HomeActivityInitBranch2(this), intent.data, this
        )
    }

    internal fun fetchAndOpenVideo(videoId: Long) {
        // Enabling browsing stops launchSubscriptionGateIfNeeded from covering the linked content
        // with the welcome gate for a logged-out user.
        VHXApplication.preferences.isBrowsingEnabled = true

        // Fetches the video, maps it to a fragment off the main thread, then opens it on the main
        // thread; the loading dialog is dismissed on both success and error.
        VimeoOTTApiClient.product(BrandedManager.getBrandedProduct())
                .video(videoId)
                .get()
                .map(HomeActivityFetchAndOpenVideo1(videoId))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ fragment ->
                    dismissLoadingDialog()
                    navigateToFragment(fragment)
                }) { throwable: Throwable ->
                        dismissLoadingDialog()
                        debugLog("API Error: ${throwable.message}")
                    }
                .addToContainer(compositeDisposable)
    }

    internal fun fetchAndOpenCollection(collectionId: Long) {
        VHXApplication.preferences.isBrowsingEnabled = true

        // Same flow as fetchAndOpenVideo, for a collection id.
        VimeoOTTApiClient.product(BrandedManager.getBrandedProduct())
                .collection(collectionId)
                .get()
                .map(HomeActivityFetchAndOpenCollection1(collectionId))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ fragment ->
                    dismissLoadingDialog()
                    navigateToFragment(fragment)
                }) { throwable: Throwable ->
                    dismissLoadingDialog()
                    debugLog("API Error: ${throwable.message}")
                }
                .addToContainer(compositeDisposable)
    }

    private fun fetchAndOpenCollectionAndVideo(collectionId: Long, videoId: Long) {
        VHXApplication.preferences.isBrowsingEnabled = true

        // Fetches only the collection; the mapper receives both ids, so the fragment it builds can
        // refer to the video too.
        VimeoOTTApiClient.product(BrandedManager.getBrandedProduct())
            .collection(collectionId)
            .get()
            .map(HomeActivityFetchAndOpenCollectionAndVideo1(collectionId, videoId))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ fragment ->
                dismissLoadingDialog()
                navigateToFragment(fragment)
            }) { throwable: Throwable ->
                dismissLoadingDialog()
                debugLog("API Error: ${throwable.message}")
            }
            .addToContainer(compositeDisposable)
    }

    // Splash screen
    fun dismissSplashScreen(duration: Long = DISMISS_SPLASH_DELAY) {
        // Fades only while the splash is visible and the user may browse or is logged in;
        // otherwise it stays until showSubscriptionFragment fades it. With the defaults it starts
        // fading after 1500 ms and is gone about 400 ms later.
        splashScreen?.also { view ->
            if (view.visibility == View.VISIBLE && (VHXApplication.preferences.isBrowsingEnabled || VHXApplication.preferences.isLoggedIn)) {
                view.animate()
                    .alpha(0.0f)
                    .setDuration(duration)
                    .setStartDelay(SPLASH_SCREEN_DURATION)
                    .withEndAction { view.visibility = View.GONE }
            }
        }
    }

    // Deep link handling
    internal fun clearNavigationStack(endAction: () -> Unit = {}) {
        // Schedules one popBackStack per activity back stack entry and runs endAction after the
        // total animation time. Each delay is measured from now, not from the previous pop.
        with(supportFragmentManager) {
            val stackCount = backStackEntryCount
            // Each detail or collection fragment adds 250 ms. Example: three entries above
            // [Collection, Video] give durations [250, 250]; pop 0 at 0 ms, pop 1 at 250 ms, pop 2
            // at 0 ms (no index 2), and endAction at 500 ms.
            val animationDurations = fragments
                .filter {
                    it is VideoDetailFragment || it is CollectionFragment
                }
                .reversed()
                .map { if (it is VideoDetailFragment || it is CollectionFragment) 250L else 0L }

            // Clear the navigation stack
            for (i in 0 until stackCount) {
                val delay = if (i == 0) 0L else animationDurations.getOrNull(i) ?: 0L
                popBackStackHandler.postDelayed(
                    {
                        // Pops are skipped once the activity is finishing.
                        if (!isFinishing) {
                            popBackStack()
                        }
                    }, delay
                )
            }

            // Perform actions after backstack cleared
            popBackStackHandler.postDelayed(
                { endAction() },
                animationDurations.sum()
            )
        }
    }

    /**
     * Link data is considered only when the extras opened nothing.
     */
    private fun handleIntent(intent: Intent) {
        // Attempt to obtain any extras
        if (openFromExtras(intent)) {
            return
        }

        // Attempt to open from Branch or URL
        openFromIntentData(intent)
    }

    private fun openFromExtras(intent: Intent): Boolean {
        intent.extras?.let { bundle ->
            intent.putExtras(bundle.parseNotificationData())
            // Defaults of -1, and the checks below accept only positive ids.
            val videoId = bundle.getLong(LAUNCH_VIDEO_EXTRA, -1)
            val collectionId = bundle.getLong(LAUNCH_COLLECTION_EXTRA, -1)

            when {
                // A search action takes priority over any id extras; the query goes straight to
                // searchFragment.
                Intent.ACTION_SEARCH == intent.action -> {
                    bundle.getString(SearchManager.QUERY)?.also { query ->
                        searchFragment.search(query)
                    }
                }
                videoId > 0 -> {
                    fetchAndOpenVideo(videoId)
                    // The extra is removed so a later pass over this same intent does not open the
                    // video again.
                    intent.removeExtra(LAUNCH_VIDEO_EXTRA)
                }
                collectionId > 0 -> {
                    fetchAndOpenCollection(collectionId)
                    intent.removeExtra(LAUNCH_COLLECTION_EXTRA)
                }
                else -> return false
            }
            return true
        }
        return false
    }

    /**
     * Splits the data string on "/" and takes the segment that follows "collection" or "video" as
     * a Long; later matches overwrite earlier ones, and non-numeric segments are skipped. A path
     * ending in /collection/12/video/34 yields collectionId 12 and videoId 34.
     */
    private fun openFromIntentData(intent: Intent): Boolean {
        intent.dataString?.also { dataString ->
            val segments: List<String> = dataString.split("/")

            var collectionId = 0L
            var videoId = 0L
            segments.forEachIndexed { index, segment ->
                when (segments.getOrNull(index - 1)) {
                    "collection" -> segment.toLongOrNull()?.let {
                        collectionId = it
                    }
                    "video" -> segment.toLongOrNull()?.let {
                        videoId = it
                    }
                }
            }

            if (collectionId > 0 || videoId > 0) {
                // The fetch starts once the stack is cleared, so the delayed pops cannot remove
                // the screen it opens. Each fetch dismisses the dialog on success and on error.
                showLoadingDialog()

                // Only a video id was found, so only the video is fetched.
                if (collectionId <= 0) {
                    clearNavigationStack { fetchAndOpenVideo(videoId) }
                    return true
                }

                if (videoId <= 0) {
                    clearNavigationStack { fetchAndOpenCollection(collectionId) }
                    return true
                }

                // Both ids were found, so the collection is fetched and opened with the video.
                clearNavigationStack { fetchAndOpenCollectionAndVideo(collectionId, videoId) }
                return true
            }
        }
        return false
    }

    // Payment
    @Suppress("MemberVisibilityCanBePrivate")
    fun launchSubscriptionGate(launchOptions: LaunchOptions = LaunchOptions()) {
        // Picks the gate for the user: logged out gets the new-user gate with the given skipStart
        // and analytics view; logged in with signInOnly gets only the expiry message; any other
        // logged-in user gets the renewal gate.
        subscriptionFragmentLaunchOptions = launchOptions

        val subscriptionFragment = if (!VHXApplication.preferences.isLoggedIn) {
            SubscriptionFragment.newInstance(launchOptions.skipStart, launchOptions.analyticsView)
        } else if (Branded.signInOnly) {
            SubscriptionManager.showSubscriptionExpiredMessage(this)
            return
        } else {
            SubscriptionFragment.newInstanceForRenew()
        }
        showSubscriptionFragment(subscriptionFragment, launchOptions.launchAnimation.animationArray)
    }

    /**
     * Ignores a gate that is being removed, so one on its way out does not stop a new one from
     * being shown.
     */
    fun findSubscriptionFragment() = supportFragmentManager.findFragmentByTag(SUBSCRIPTION_TAG)?.let {
        if (it is SubscriptionFragment && !it.isRemoving) {
            it
        } else {
            null
        }
    }

    /**
     * Shows at most one gate at a time. Its own splash fade is 200 ms after the same 1500 ms
     * delay; the default animations fade in on enter and fade out on pop.
     */
    private fun showSubscriptionFragment(subscriptionFragment: SubscriptionFragment, overrideAnimations: IntArray = intArrayOf(R.anim.fade_in, 0, 0, R.anim.fade_out)) {
        if (findSubscriptionFragment() == null) {
            navigateToFragment(subscriptionFragment, SUBSCRIPTION_TAG, overrideAnimations = overrideAnimations)

            splashScreen?.apply {
                animate()
                    .alpha(0.0f)
                    .setDuration(200)
                    .setStartDelay(SPLASH_SCREEN_DURATION)
                    .withEndAction { visibility = View.GONE }
            }
        }
    }

    /**
     * For a logged-in user the subscriber check is asynchronous, and the gate appears only for a
     * user action whose completed result is NEED_RENEW. Without a subscription handler nothing
     * happens. A logged-out user who may not browse gets the welcome gate.
     */
    fun launchSubscriptionGateIfNeeded(fromUserAction: Boolean = false, launchOptions: LaunchOptions = LaunchOptions(launchAnimation = LaunchAnimation.FADE)) {
        if (VHXApplication.preferences.isLoggedIn) {
            subscriptionHandler?.apply {
                SubscriptionManager(this@HomeActivity, this).isSubscriber(VHXApplication.preferences.userEmail) {
                    if (fromUserAction && it is SubscriptionManager.Result.Completed &&
                        it.value == SubscriptionManager.SubscriptionStatusResult.NEED_RENEW) {
                        if (Branded.signInOnly) {
                            SubscriptionManager.showSubscriptionExpiredMessage(this@HomeActivity)
                        } else {
                            launchSubscriptionGate(launchOptions)
                        }
                    }
                }
            }
        } else if (!VHXApplication.preferences.isBrowsingEnabled && !VHXApplication.preferences.isLoggedIn) {
            launchSubscriptionGate(LaunchOptions(analyticsView = AnalyticsClient.View.WELCOME_GATE))
        }
    }

    // Utility
    fun isFragmentVisible(fragment: Fragment): Boolean {
        // Compares by equality against the top back stack fragment, or against the visible tab
        // when the stack is empty.
        return fragment == getVisibleFragment()
    }

    /**
     * Walks the activity back stack downward from startIndex, skipping the given fragment and
     * entries that are not BaseFragments. Example: with stack [A, B] and fragment B, index 1 is
     * skipped and A is returned; once the index goes below 0, the visible tab is returned.
     */
    fun findFragmentBehind(fragment: Fragment, startIndex: Int = supportFragmentManager.backStackEntryCount - 1): Fragment? {
        return if (startIndex >= 0) {
            val backStackEntry = supportFragmentManager.getBackStackEntryAt(startIndex)
            val backStackFragment = supportFragmentManager.findFragmentByTag(backStackEntry.name)
            if (backStackFragment == fragment || backStackFragment !is BaseFragment) {
                findFragmentBehind(fragment, startIndex - 1);
            } else {
                backStackFragment;
            }
        } else {
            visibleTabFragment
        }
    }

    private fun getVisibleFragment(): Fragment? {
        // Relies on navigateTo naming each back stack entry after its fragment tag, so the entry
        // name finds the fragment.
        val lastIndex = supportFragmentManager.backStackEntryCount - 1
        return if (lastIndex >= 0) {
            val backStackEntry = supportFragmentManager.getBackStackEntryAt(lastIndex)
            supportFragmentManager.findFragmentByTag(backStackEntry.name)
        } else {
            visibleTabFragment
        }
    }

    override fun onBackPressed() {
        // Presses within 500 ms of the last navigateTo commit are dropped, so a transition still
        // in progress is not popped.
        if (System.currentTimeMillis() - lastFragmentCommit < BACK_DISABLED_DURATION) {
            return
        }

        val childFragmentManager = visibleTabFragment?.childFragmentManager

        // While a subscription gate is added or a video detail is expanded, the back press skips
        // the tab's child stack and goes to the activity stack.
        val ignoreBackPress = findFragment<SubscriptionFragment>(supportFragmentManager)?.isAdded == true ||
            findFragment<VideoDetailFragment>(supportFragmentManager)?.let { !it.isCollapsed() } == true
        // -1 stands for no tab, so the child pop is skipped.
        val childStackCount = childFragmentManager?.backStackEntryCount ?: -1
        if (!ignoreBackPress && childFragmentManager != null && childStackCount > 0) {
            childFragmentManager.popBackStack()
            return
        }

        val stackCount = supportFragmentManager.backStackEntryCount
        // The top fragment gets the first chance to handle the press; an AuthenticationObserver is
        // unregistered before its result is checked.
        if (stackCount > 0) {
            val backStackEntry = supportFragmentManager.getBackStackEntryAt(stackCount - 1)
            val fragment = supportFragmentManager.findFragmentByTag(backStackEntry.name)
            val didHandleBackPress = (fragment as? BaseFragment)?.onBackPressed() ?: false

            (fragment as? AuthenticationObserver)?.also {
                unregisterAuthenticationObserver(it)
            }
            if (didHandleBackPress) {
                return
            }
            // The subscription gate is only popped once the user may browse
            if (fragment !is SubscriptionFragment || VHXApplication.preferences.isLoggedIn || VHXApplication.preferences.isBrowsingEnabled) {
                // Pop failures are caught and printed, and the press counts as handled either way.
                try {
                    supportFragmentManager.popBackStack()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return
            }
        }

        (getVisibleFragment() as? BaseFragment)?.takeIf { it.onBackPressed() } ?:
        (quitMessage?.view?.isShown == true).let {
            // Reached when the stack is empty or a gate may not be popped, and when the visible
            // fragment did not handle the press. A press while the quit toast is still shown
            // finishes; otherwise the toast is shown, reusing the stored one.
            if (it) {
                quitMessage?.cancel()
                finish()
            } else {
                (quitMessage ?: Toast.makeText(
                    this,
                    R.string.general_quit_app_message_text_google,
                    Toast.LENGTH_LONG
                ))
                    .also {
                        quitMessage = it
                        it.show()
                    }
            }
        }
    }

    /**
     * Reuses screens where it can: an existing video detail loads the new arguments instead of a
     * new push, and an existing non-category collection on the stack reloads with the video detail
     * popped above it. Offline, only a video with a completed download is opened.
     */
    fun navigateToFragment(destination: Fragment, fragmentTag: String? = null, sharedView: View? = null, overrideAnimations: IntArray? = null) {
        val isVideoFragment = destination is VideoDetailFragment
        when {
            isVideoFragment -> {
                // This fixed tag matches the tag navigateTo gives every video detail fragment.
                val fragment = supportFragmentManager.findFragmentByTag("tv.vhx.video.VideoDetailFragment") as? VideoDetailFragment
                if (fragment != null) {
                    (destination as? VideoDetailFragment)?.arguments?.let { args ->
                        fragment.loadNewVideo(args)
                    }
                    return
                }
            }
            destination is CollectionFragment -> {
                val manager = supportFragmentManager
                for (i in manager.backStackEntryCount - 1 downTo 0) {
                    val backStackEntry = manager.getBackStackEntryAt(i)
                    val fragment = manager.findFragmentByTag(backStackEntry.name)
                    if (fragment is CollectionFragment && !fragment.isCategoryFragment()) {
                        destination.arguments?.let { args ->
                            fragment.loadCollection(args)
                        }
                        // Pops the video detail entry and everything above it, leaving the
                        // reloaded collection on top.
                        manager.popBackStack("tv.vhx.video.VideoDetailFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE)
                        return
                    }
                }
                // Immediate pop, so any video detail is gone before the new collection is pushed.
                manager.popBackStackImmediate("tv.vhx.video.VideoDetailFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE)
            }
        }

        // Verify connectivity
        if (ConnectivityHelper.hasNetworkAccess) {
            navigateTo(destination, fragmentTag, sharedView, overrideAnimations)
        } else if (!isVideoFragment) {
            // Offline and not a video: no navigation, only the connection error toast.
            VHXApplication.showToast(R.string.general_errors_generic_check_connection_error)
        } else {
            (destination as? VideoDetailFragment)
                ?.arguments
                ?.getLong(VideoDetailFragment.ARG_VIDEO_ID)
                ?.also { videoId ->
                    offlineContentApi.hasCompleted(videoId)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeBy(
                            onError = { it.printStackTrace() },
                            onSuccess = { hasCompletedDownload ->
                                if (hasCompletedDownload == true) {
                                    navigateTo(destination, fragmentTag, sharedView, overrideAnimations)
                                } else {
                                    VHXApplication.showToast(R.string.general_errors_generic_check_connection_error)
                                }
                            }
                        )
                        .addToContainer(compositeDisposable)
                }
        }
    }

    /**
     * Does nothing once the activity is finishing. Otherwise it adds the destination over the
     * hidden current screen and records it in the back stack.
     */
    private fun navigateTo(destination: Fragment, fragmentTag: String? = null, sharedView: View? = null, overrideAnimations: IntArray? = null) {
        if (isFinishing) {
            return
        }

        supportFragmentManager
            .beginTransaction()
            .setReorderingAllowed(true)
            .let { tx ->
                var finalFragmentTag: String? = fragmentTag
                // With a shared view that has a transition name, the name is passed to the
                // destination under "transition_name" and drives the shared element. Tablets use a
                // fade for the pop exit, other devices push_down_out.
                sharedView?.let { view ->
                    ViewCompat.getTransitionName(view)?.also { transitionName ->
                        destination.arguments?.putString("transition_name", transitionName)
                        tx.addSharedElement(view, transitionName)
                        tx.setCustomAnimations(0, R.anim.slow_fade_out, 0, if (Device.getType() == Device.Type.TABLET) R.anim.slow_fade_out else R.anim.push_down_out)
                    }
                } ?: run {
                    // overrideAnimations needs at least four entries: enter, exit, pop enter, pop
                    // exit.
                    overrideAnimations?.let {
                        tx.setCustomAnimations(it[0], it[1], it[2], it[3])
                    } ?: run {
                        tx.setCustomAnimations(DEFAULT_NAV_ANIMATIONS[0], DEFAULT_NAV_ANIMATIONS[1], DEFAULT_NAV_ANIMATIONS[2], DEFAULT_NAV_ANIMATIONS[3])
                    }
                }
                // Sets the time checked by onBackPressed's 500 ms guard.
                lastFragmentCommit = System.currentTimeMillis()
                (destination as? AuthenticationObserver)?.also {
                    registerAuthenticationObserver(it)
                }

                // Hides whatever is on top, whether a pushed screen or the visible tab, so only
                // the new fragment is shown.
                getVisibleFragment()?.let {
                    tx.hide(it)
                }
                // All video details share one tag, so navigateToFragment and the collection path's
                // pops can find them.
                if (destination is VideoDetailFragment) {
                    finalFragmentTag = "tv.vhx.video.VideoDetailFragment"
                }
                tx.add(R.id.tab_content_container, destination, finalFragmentTag)

                // The back stack entry gets the same name as the fragment tag, which the name
                // lookups in getVisibleFragment, findFragmentBehind and onBackPressed depend on.
                tx.addToBackStack(finalFragmentTag)
                tx.commit()
            }
    }

    // Authentication
    private fun registerAuthenticationObservers() {
        // find any AuthenticationObserver(s) and register them.
        supportFragmentManager.fragments.filterIsInstance<AuthenticationObserver>().also {
            // Adds every attached fragment that implements the interface, plus listsFragment even
            // when it is not attached.
            authenticationObservers.addAll(it)
            registerAuthenticationObserver(listsFragment)
        }
    }

    private fun registerAuthenticationObserver(observer: AuthenticationObserver) {
        authenticationObservers.add(observer)
    }

    private fun unregisterAuthenticationObservers() {
        // Called on pause; registerAuthenticationObservers rebuilds the set on the next resume.
        authenticationObservers.clear()
    }

    private fun unregisterAuthenticationObserver(observer: AuthenticationObserver) {
        authenticationObservers.remove(observer)
    }

    // Misc
    private inline fun <reified T : Fragment>findFragment(fragmentManager: FragmentManager): T? {
        // Returns the first top-level fragment of type T that is not being removed, in
        // FragmentManager's list order; child fragments are not searched.
        return fragmentManager.fragments
            .asSequence()
            .filterIsInstance<T>()
            .firstOrNull { !it.isRemoving }
    }

    fun signOutPressed() {
        openSignOutDialog()
    }

    // Subscription
    override fun shouldResumeSubscribeDialog(): Boolean = branchSessionStarted

    fun onSubscribeSuccess() {
        // When the user was logged out and the email differs from the previous one, downloads and
        // offline content are cleared so another account's content does not remain.
        if (!isAuthenticated && VHXApplication.preferences.previousEmail != VHXApplication.preferences.userEmail) {
            DLManager.clearDownloads()
            VimeoOTTApiClient.clearOfflineContent()
        }
        // Both values are read before the asynchronous permission update, so the callback compares
        // against the state before the update.
        val isLoggedIn = VHXApplication.preferences.isLoggedIn
        val lastPermissionGranted = PermissionManager.hasPermission()
        // Observers and LiveData are notified only when the login state or the permission status
        // changed; purchases are fetched on every callback.
        PermissionManager.updatePermissionStatus(this) { requestGranted ->
            // if the authentication status or the permission changed
            if (isAuthenticated != isLoggedIn || lastPermissionGranted != requestGranted) {
                // update authentication status
                isAuthenticated = isLoggedIn
                // notify the authentication observers
                for (authObserver in authenticationObservers) {
                    authObserver.onAuthenticateStateChanged(isLoggedIn)
                }
                authenticationLiveData.postValue(isAuthenticated)
            }

            fetchPurchases()
        }
        // Leaves the profile tab for browse after subscribing.
        if (visibleTabFragment == profileFragment) {
            selectTab(HomeTabBarItem.BROWSE)
        }

    }

    // Chromecast support
    fun setUpMediaRouteButton(menu: Menu, menuItemId: Int) {
        // Returns early when Chromecast is disabled, and sets up the button only when Play
        // Services report SUCCESS and the item's action view is a MediaRouteButton; any exception
        // is logged.
        try {
            if (Branded.disableChromeCast) {
                return
            }

            val app = GoogleApiAvailability.getInstance()
            val status = app.isGooglePlayServicesAvailable(applicationContext)
            if (status == ConnectionResult.SUCCESS) {
                val mediaRouteMenuItem = menu.findItem(menuItemId)
                val mediaRouteButton = mediaRouteMenuItem.actionView as? MediaRouteButton
                mediaRouteButton?.also { routeButton ->
                    CastButtonFactory.setUpMediaRouteButton(routeButton.context, menu, menuItemId)
                }
            }
        } catch (e: Exception) {
            debugLog("setUpMediaRouteButton()", e)
        }
    }

    fun getTabBarHeight(): Int {
        // Adds the cast mini controller's height only while it is visible. Example: a 56 px action
        // bar with a 64 px controller gives 120.
        supportFragmentManager.findFragmentById(R.id.castMiniController)?.view?.also {
            if (it.visibility == View.VISIBLE) {
                return Device.getActionBarHeight() + it.height
            }
        }
        return Device.getActionBarHeight()
    }

    // Purchases
    private fun fetchPurchases() {
        if (VHXApplication.preferences.isLoggedIn) {
            // Requests the count and the list together; the pair is discarded and errors are
            // printed.
            VimeoOTTApiClient.PurchaseApiClient.purchasesCount
                .zipWith(VimeoOTTApiClient.PurchaseApiClient.purchases) { count, purchases -> Pair(count, purchases) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onError = { it.printStackTrace() }, onSuccess = { })
                .addTo(compositeDisposable)
        }
    }

    // Layout callbacks
    override fun onSessionStarted() {
        // Cast sessions can show or hide the mini controller, which changes getTabBarHeight, so
        // the visible tab is told to relayout.
        super.onSessionStarted()
        visibleTabFragment?.onTabBarHeightChanged()
    }

    override fun onSessionEnded() {
        super.onSessionEnded()
        visibleTabFragment?.onTabBarHeightChanged()
    }

    companion object {

        /**
         * Read by openFromExtras; both hold ids as Long values.
         */
        const val LAUNCH_VIDEO_EXTRA = "LaunchVideoExtra"
        const val LAUNCH_COLLECTION_EXTRA = "LaunchCollectionExtra"

        const val SUBSCRIPTION_TAG = "SUBSCRIPTION_FRAGMENT"

        /**
         * Mutable, so the splash timing can be changed at runtime. Dismissal waits
         * SPLASH_SCREEN_DURATION, then fades over DISMISS_SPLASH_DELAY.
         */
        var DISMISS_SPLASH_DELAY = 400L
        var SPLASH_SCREEN_DURATION = 1500L

        /**
         * Window in milliseconds after a navigateTo commit during which back presses are ignored.
         */
        private const val BACK_DISABLED_DURATION = 500L

        private const val VISIBLE_TAB_FRAGMENT_TAG = "VISIBLE_FRAGMENT_TAG"
        private const val CURRENT_TAB_TAG = "CURRENT_TAB_TAG"

        /**
         * Passed to setCustomAnimations in navigateTo as enter, exit, pop enter and pop exit when
         * neither a shared view nor override animations are given.
         */
        val DEFAULT_NAV_ANIMATIONS = intArrayOf(R.anim.push_up_in, R.anim.fade_out, R.anim.fade_in, R.anim.push_down_out)
    }
}
