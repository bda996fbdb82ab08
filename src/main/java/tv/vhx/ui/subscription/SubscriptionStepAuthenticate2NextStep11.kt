/*
 * Result handler for free-account creation after authentication that discards the purchase result.
 */
package tv.vhx.ui.subscription

import tv.vhx.api.subscription.SubscriptionManager.PurchaseResult
import tv.vhx.api.subscription.SubscriptionManager.Result

object SubscriptionStepAuthenticate2NextStep11 : (Result<PurchaseResult>) -> Unit {
    override fun invoke(result: Result<PurchaseResult>) {
        // Do nothing.
    }
}
