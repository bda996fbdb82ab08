/*
 * Fills an AlertDialog builder with an already-subscribed title, the given message, a Restore
 * button handled by SubscriptionStepPromptRedirectToRestore11 and a Cancel button with no
 * listener.
 */
package tv.vhx.ui.subscription

import androidx.appcompat.app.AlertDialog
import tv.vhx.R

class SubscriptionStepPromptRedirectToRestore1(val subscriptionStep: SubscriptionStep<*>, val message: String) : (AlertDialog.Builder) -> Unit {
    override fun invoke(builder: AlertDialog.Builder) {
        builder.setTitle(R.string.subscription_sign_up_dialog_already_subscribed_title_error)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.subscription_restore_button, SubscriptionStepPromptRedirectToRestore11(this))
                .setCancelable(true)
                .setNegativeButton(R.string.general_cancel_button, null)
    }
}
