/*
 * Continuation of the subscriber check started after a successful authentication. When the check
 * completes with any status other than ACTIVE, it asks the subscription manager to create a free
 * account for that user. A result that is not Completed does nothing.
 */
package tv.vhx.ui.subscription

import tv.vhx.api.models.subscription.SubscriptionUser
import tv.vhx.api.subscription.SubscriptionManager.Result
import tv.vhx.api.subscription.SubscriptionManager.Result.Completed
import tv.vhx.api.subscription.SubscriptionManager.SubscriptionStatusResult
import tv.vhx.api.subscription.SubscriptionManager.SubscriptionStatusResult.ACTIVE

class SubscriptionStepAuthenticate2NextStep1(private val parent: SubscriptionStepAuthenticate2,
                                             private val user: SubscriptionUser) : (Result<SubscriptionStatusResult>) -> Unit {
    override fun invoke(result: Result<SubscriptionStatusResult>) {
        if (result is Completed && result.value != ACTIVE) {
            parent.subscriptionStep.subscriptionManager.createFreeAccount(user, SubscriptionStepAuthenticate2NextStep11)
        }
    }
}
