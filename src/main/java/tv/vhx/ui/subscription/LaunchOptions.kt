/*
 * Options for opening the subscription gate, with defaults for a plain fading launch.
 */
package tv.vhx.ui.subscription

import tv.vhx.R
import tv.vhx.api.analytics.AnalyticsClient

data class LaunchOptions(
    val skipStart: Boolean = false,
    val analyticsView: AnalyticsClient.View? = null,
    val launchAnimation: LaunchAnimation = LaunchAnimation.FADE
)

/** The gate's animations: enter, exit, popEnter, popExit. */
enum class LaunchAnimation(val animationArray: IntArray) {
    /**
     * A 0 entry plays no animation for that step.
     */
    FADE(intArrayOf(R.anim.fade_in, 0, 0, R.anim.fade_out))
}
