/*
 * Delayed task that asks the activity to launch the subscription gate if needed.
 */
package tv.vhx.home

internal class HomeActivityInitBranch22(private val outer: HomeActivityInitBranch2) : Runnable {
    override fun run() {
        outer.activity.launchSubscriptionGateIfNeeded()
    }
}
