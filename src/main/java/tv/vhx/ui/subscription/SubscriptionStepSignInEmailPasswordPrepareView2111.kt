/*
 * Advances the step reached through four parent levels to Plans, or to SignUp with a null
 * subscription id when wasInstalledFromAmazon is true. That step is both the previous step and the
 * one calling goNext.
 */
package tv.vhx.ui.subscription

import tv.vhx.VHXApplication
import tv.vhx.ui.subscription.SubscriptionStep.Plans
import tv.vhx.ui.subscription.SubscriptionStep.SignUp

class SubscriptionStepSignInEmailPasswordPrepareView2111(private val parent: SubscriptionStepSignInEmailPasswordPrepareView211) : () -> Unit {
    override fun invoke() {
        val step = when (VHXApplication.wasInstalledFromAmazon) {
            false -> Plans(parent.parent.parent.parent.subscriptionManager, parent.parent.parent.parent)
            true -> SignUp(parent.parent.parent.parent.subscriptionManager, null, previousStep = parent.parent.parent.parent)
        }

        parent.parent.parent.parent.goNext(step)
    }
}
