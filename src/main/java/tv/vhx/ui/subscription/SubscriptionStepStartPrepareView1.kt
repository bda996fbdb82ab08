/*
 * Routes the option picked on the start screen to the next subscription step. Sign-up resumes a
 * saved FinishSubscription when a pending user and pending purchase data are both stored in
 * preferences, and otherwise goes to SignUp or Plans. Sign-in picks the TV or the regular screen,
 * and browse goes to Browse. Restore shows loading and hands control to
 * SubscriptionStepStartPrepareView1NextStep1 once subscriptions are available, so no step is
 * pushed from here.
 */
package tv.vhx.ui.subscription

import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.ui.subscription.SubscriptionStep.Browse
import tv.vhx.ui.subscription.SubscriptionStep.FinishSubscription
import tv.vhx.ui.subscription.SubscriptionStep.Plans
import tv.vhx.ui.subscription.SubscriptionStep.SignIn
import tv.vhx.ui.subscription.SubscriptionStep.SignUp
import tv.vhx.ui.subscription.SubscriptionStep.Start
import tv.vhx.ui.subscription.stepviews.StartStepView
import tv.vhx.ui.subscription.stepviews.StartStepView.Option
import tv.vhx.util.Branded
import tv.vhx.util.Device

class SubscriptionStepStartPrepareView1(val start: Start, val stepView: StartStepView) : (Option) -> Unit {
    override fun invoke(option: Option) {
        // Both pending values are read for every option, though only sign-up uses them.
        val pendingSubscriptionUser = VHXApplication.preferences.pendingSubscriptionUser
        val pendingSubscriptionPurchaseData = VHXApplication.preferences.pendingSubscriptionPurchaseData

        val step = when (option) {
            Option.SIGN_UP -> when {
                // Both values must be non-null. A stored user without purchase data, or the
                // reverse, falls through to a fresh sign-up.
                pendingSubscriptionUser != null && pendingSubscriptionPurchaseData != null -> FinishSubscription(start.subscriptionManager, start, pendingSubscriptionUser, pendingSubscriptionPurchaseData)
                // SignUp receives Branded.amazonParentSubscriptionId as its subscription id,
                // whereas Plans below gets none.
                Branded.isAvod || VHXApplication.wasInstalledFromAmazon -> {
                    AnalyticsClient.sendEvent(AnalyticsClient.Event.SIGN_UP)
                    SignUp(start.subscriptionManager, Branded.amazonParentSubscriptionId, previousStep = start)
                }
                else -> {
                    AnalyticsClient.sendEvent(AnalyticsClient.Event.SIGN_UP)
                    Plans(start.subscriptionManager, start)
                }
            }
            Option.SIGN_IN -> when (Device.type) {
                Device.Type.TV -> SubscriptionStep.TvSignIn(start.subscriptionManager, start)
                else -> SignIn(start.subscriptionManager, previousStep = start)
            }
            Option.BROWSE -> {
                AnalyticsClient.sendEvent(AnalyticsClient.Event.WELCOME_BROWSE)
                Browse(start.subscriptionManager, start)
            }
            Option.RESTORE -> {
                stepView.showLoading()
                start.onSubscriptionsAvailable(SubscriptionStepStartPrepareView1NextStep1(this))
                null
            }
        }

        // A null step, which only restore yields, leaves navigation to the continuation passed
        // above.
        step?.let { start.goNext(it) }
    }
}
