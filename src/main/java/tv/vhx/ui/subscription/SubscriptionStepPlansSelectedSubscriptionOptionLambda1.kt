/*
 * Purchase-completion callback for the Plans step that advances it to FinishSubscription, passing
 * the same manager, Plans as the previous step, the chosen user and the arriving data.
 */
package tv.vhx.ui.subscription

import tv.vhx.api.models.subscription.SubscriptionUser
import tv.vhx.inapp.PurchaseData
import tv.vhx.ui.subscription.SubscriptionStep.FinishSubscription
import tv.vhx.ui.subscription.SubscriptionStep.Plans

class SubscriptionStepPlansSelectedSubscriptionOptionLambda1(private val user: SubscriptionUser,
                                                             private val plans: Plans) : (PurchaseData) -> Unit {
    override fun invoke(data: PurchaseData) {
        plans.goNext(FinishSubscription(plans.subscriptionManager, plans, user, data))
    }
}
