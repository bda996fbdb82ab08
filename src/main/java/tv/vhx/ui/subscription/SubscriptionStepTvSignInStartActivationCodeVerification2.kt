/*
 * RxJava Consumer that saves the verified OAuth token and its user id into preferences.
 */
package tv.vhx.ui.subscription

import io.reactivex.functions.Consumer
import tv.vhx.VHXApplication
import tv.vhx.api.models.authentication.OAuthToken

object SubscriptionStepTvSignInStartActivationCodeVerification2 : Consumer<OAuthToken> {
    override fun accept(oAuthToken: OAuthToken) {
        VHXApplication.preferences.privateOAuthToken = oAuthToken
        VHXApplication.preferences.userId = oAuthToken.userId
    }
}
