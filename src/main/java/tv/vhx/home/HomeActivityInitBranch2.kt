/*
 * Handles the result of Branch session setup. It opens a collection or video named in the
 * deep-link params, then either dismisses the splash screen or schedules the subscription gate. A
 * linked item is opened by clearing the navigation stack with the fetch as its callback, and then
 * showing a loading dialog.
 */
package tv.vhx.home

import android.os.Handler
import io.branch.referral.Branch
import io.branch.referral.BranchError
import org.json.JSONException
import org.json.JSONObject
import tv.vhx.extension.debugLog
import tv.vhx.util.Branded

internal class HomeActivityInitBranch2(val activity: HomeActivity) : Branch.BranchReferralInitListener {
    override fun onInitFinished(referringParams: JSONObject?, e: BranchError?) {
        // Starts as true, so a Branch error, missing params or a parse exception still lead to the
        // gate attempt.
        var shouldTryLoadingShow = true
        if (referringParams != null && e == null) {
            try {
                if (!referringParams.has("+non_branch_link")) { // Don't do anything with non-Branch links
                    when {
                        // Collection is checked before video, so params that hold both open only
                        // the collection.
                        referringParams.has("collection") -> {
                            val collectionId = referringParams.getLong("collection")
                            this.activity.clearNavigationStack { this.activity.fetchAndOpenCollection(collectionId) }
                            this.activity.showLoadingDialog()
                        }
                        referringParams.has("video") -> {
                            val videoId = referringParams.getLong("video")
                            this.activity.clearNavigationStack { this.activity.fetchAndOpenVideo(videoId) }
                            this.activity.showLoadingDialog()
                        }
                    }
                }
                // For example, +clicked_branch_link true gives false and the splash is dismissed
                // without the gate, while a missing key gives true.
                shouldTryLoadingShow = if (referringParams.has("+clicked_branch_link")) !referringParams.getBoolean("+clicked_branch_link") else true
            } catch (e: NumberFormatException) {
                e.printStackTrace()
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            HomeActivity.debugLog(referringParams.toString())
        } else if (e != null) {
            e.message?.let {
                HomeActivity.debugLog("Branch Error: $it")
            }
        }

        this.activity.branchSessionStarted = true
        HomeActivity.debugLog("Should try to launch IAS Gate: $shouldTryLoadingShow")

        // The gate is scheduled after SPLASH_SCREEN_DURATION only when the welcome gate is not
        // hidden and no Branch link was clicked.
        if (Branded.hideWelcomeGate || !shouldTryLoadingShow) {
            this.activity.dismissSplashScreen()
        } else {
            Handler().postDelayed(HomeActivityInitBranch22(this), HomeActivity.SPLASH_SCREEN_DURATION)
        }
    }
}
