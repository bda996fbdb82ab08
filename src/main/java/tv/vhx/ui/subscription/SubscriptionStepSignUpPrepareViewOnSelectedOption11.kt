/*
 * Reacts to the subscription status of an email entered through the sign-up create-account option.
 * A NONE status starts account creation: a free account when Branded.isAvod, otherwise a validated
 * purchase on the sign-up step reached through parent.parent. Any other status treats the email as
 * already known and routes toward sign-in. That means direct authentication for brands without
 * passwords, the email-recognized layout on TV views, or the password step elsewhere.
 */
package tv.vhx.ui.subscription

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.subscription.SubscriptionManager.SubscriptionStatusResult
import tv.vhx.ui.subscription.stepviews.signup.SignUpStepView
import tv.vhx.ui.subscription.stepviews.signup.TvSignUpStepView
import tv.vhx.util.Branded
import tv.vhx.util.Device

class SubscriptionStepSignUpPrepareViewOnSelectedOption11(private val parent: SubscriptionStepSignUpPrepareViewOnSelectedOption1,
                                                          private val option: SignUpStepView.Option) : (SubscriptionStatusResult) -> Unit {
    override fun invoke(subscriptionStatusResult: SubscriptionStatusResult) {
        when (subscriptionStatusResult) {
            SubscriptionStatusResult.NONE -> {
                val subscriptionUser = (option as SignUpStepView.Option.CreateAccount).subscriptionUser

                if (Branded.isAvod) {
                    // The result of free-account creation is handed to the sign-up step's
                    // onPurchaseFinished.
                    parent.parent.subscriptionManager.createFreeAccount(subscriptionUser) { parent.parent.onPurchaseFinished(it) }
                }
                else {
                    // The sign-up-started event is sent before validation, so it fires even if
                    // isValid never calls back.
                    AnalyticsClient.sendEvent(AnalyticsClient.Event.SIGN_UP_STARTED)
                    subscriptionUser.isValid { validUser ->
                        parent.parent.waitingAmazonResponse = Device.isFireTv
                        parent.parent.purchase(parent.stepView, validUser, parent.parent.subscriptionId, parent.parent.forcePurchase)
                    }
                }
            }
            else -> {
                val stepView = parent.stepView
                // For a known email, the loading indicator is cleared before the toast and any
                // routing.
                stepView.hideLoading()
                if (!parent.isTvDevice) {
                    VHXApplication.showToast(parent.context.getString(R.string.subscription_sign_up_dialog_email_already_subscribed_title_text))
                }
                val email = (option as SignUpStepView.Option.CreateAccount).subscriptionUser.email
                // Brands without passwords authenticate by email alone. Otherwise, TV sign-up
                // views show the recognized-email layout in place, and other views move to
                // SignInPassword.
                if (!Branded.hasPassword) {
                    parent.parent.authenticate(email)
                } else if (stepView is TvSignUpStepView) {
                    stepView.setupEmailRecognizedView()
                } else {
                    parent.parent.goNext(SubscriptionStep.SignInPassword(parent.parent.subscriptionManager, email, parent.parent))
                }
            }
        }
    }
}
