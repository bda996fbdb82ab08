/*
 * Handles the outcome of an authentication request for a subscription step and decides where the
 * flow goes next. A Completed result is mapped to a follow-up step. Success leads to Success, and
 * when Branded.isAvod it also starts a subscriber check whose continuation may create a free
 * account. A magic-link answer leads to activation or TV sign-in. Other answers show an error and
 * keep the current step. After that, the wrapped callback runs and loading is hidden last.
 */
package tv.vhx.ui.subscription

import tv.vhx.R
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.models.subscription.SubscriptionUser
import tv.vhx.api.subscription.SubscriptionManager.AuthenticationResult
import tv.vhx.api.subscription.SubscriptionManager.Result
import tv.vhx.api.subscription.SubscriptionManager.Result.Completed
import tv.vhx.api.subscription.SubscriptionManager.Result.NetworkError
import tv.vhx.ui.subscription.SubscriptionStep.SignUp
import tv.vhx.ui.subscription.SubscriptionStep.Success
import tv.vhx.ui.subscription.SubscriptionStep.TvSignIn
import tv.vhx.util.Branded
import tv.vhx.util.Device
import tv.vhx.util.ToastHelper

class SubscriptionStepAuthenticate2(val subscriptionStep: SubscriptionStep<*>,
                                    private val email: String,
                                    private val callback: (Result<AuthenticationResult>) -> Unit) : (Result<AuthenticationResult>) -> Unit {
    /**
     * A Result that is neither Completed nor NetworkError changes no step and goes straight to the
     * callback.
     */
    override fun invoke(authResult: Result<AuthenticationResult>) {
        when (authResult) {
            is Completed -> {
                val step = when (authResult.value) {
                    AuthenticationResult.SUCCESS -> {
                        if (Branded.isAvod) {
                            val user = SubscriptionUser(email = email)
                            // The subscriber check reports through its own callback object, and
                            // the Success step below is returned whatever that check later finds.
                            subscriptionStep.subscriptionManager.isSubscriber(email, SubscriptionStepAuthenticate2NextStep1(this, user))
                        }
                        AnalyticsClient.sendEvent(AnalyticsClient.Event.AUTHENTICATION)
                        Success(subscriptionStep.subscriptionManager, subscriptionStep)
                    }
                    AuthenticationResult.UNAUTHORIZED -> {
                        // TV devices get no toast for a wrong password, and returning null keeps
                        // the user on the current step.
                        if (Device.type != Device.Type.TV) {
                            ToastHelper.showToast(subscriptionStep.context, R.string.subscription_sign_in_incorrect_password_error)
                        }
                        null
                    }
                    // Example: a magic-link answer on SignUp goes to TvSignIn on a TV and to
                    // Activation elsewhere. On Activation itself it only toggles the send-email
                    // state and stays put.
                    AuthenticationResult.MAGIC_LINK -> when (subscriptionStep) {
                        is SubscriptionStep.Activation -> {
                            subscriptionStep.changeSendEmailState()
                            null
                        }
                        is SignUp -> if (Device.type == Device.Type.TV) {
                            TvSignIn(subscriptionStep.subscriptionManager, subscriptionStep)
                        } else {
                            SubscriptionStep.Activation(subscriptionStep.subscriptionManager, subscriptionStep)
                        }
                        else -> SubscriptionStep.Activation(subscriptionStep.subscriptionManager, subscriptionStep)
                    }
                    else -> {
                        subscriptionStep.view?.showMessage(R.string.general_no_connection_error, subscriptionStep.tvFragmentManager)
                        null
                    }
                }

                // A null step means the flow stays where it is.
                step?.let { subscriptionStep.goNext(it) }
            }
            is NetworkError -> subscriptionStep.view?.showNetworkError()
        }

        // The callback runs after navigation has been requested, so the caller sees the result
        // with the next step already chosen.
        callback(authResult)

        // Hiding loading comes after both navigation and the callback, so it happens on every path
        // through invoke.
        subscriptionStep.view?.hideLoading()
    }
}
