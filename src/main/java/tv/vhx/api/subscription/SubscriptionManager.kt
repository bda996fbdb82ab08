/*
 * Wraps the customer-status and sign-in calls and turns their outcomes into Result values
 * delivered on the main thread. Completed carries an answer the server gave. NetworkError stands
 * for every other failure.
 */
package tv.vhx.api.subscription

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import io.reactivex.android.schedulers.AndroidSchedulers
import retrofit2.HttpException
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.inapp.SubscriptionHandler
import tv.vhx.ui.subscription.SubscriptionStepTvSignInStartActivationCodeVerification2

/**
 * Asks the API about a customer's subscription and signs customers in. Callbacks run on the main
 * thread.
 */
class SubscriptionManager(private val activity: Activity, private val subscriptionHandler: SubscriptionHandler) {

    sealed class Result<out T> {
        class Completed<T>(val value: T) : Result<T>()
        object NetworkError : Result<Nothing>()
    }

    enum class SubscriptionStatusResult { ACTIVE, NONE, NEED_RENEW }

    enum class AuthenticationResult { SUCCESS, UNAUTHORIZED }

    fun isSubscriber(email: String?, callback: (Result<SubscriptionStatusResult>) -> Unit) {
        // With no email there is no customer to look up, so NONE is returned at once,
        // synchronously, with no request.
        if (email == null) {
            callback(Result.Completed(SubscriptionStatusResult.NONE))
            return
        }
        // valueOf throws on a status outside the enum. That error reaches the error callback and
        // becomes NetworkError.
        VimeoOTTApiClient.customerStatus(email)
            .map { SubscriptionStatusResult.valueOf(it) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ callback(Result.Completed(it)) }, { callback(Result.NetworkError) })
    }

    /** A right sign-in stores the token, the user id and the email. */
    fun signIn(email: String, password: String, callback: (Result<AuthenticationResult>) -> Unit) {
        // The token is handed over first, then the email is written, and the callback fires last.
        // So by the time SUCCESS arrives, the email is already stored.
        VimeoOTTApiClient.signIn(email, password)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ token ->
                SubscriptionStepTvSignInStartActivationCodeVerification2.accept(token)
                VHXApplication.preferences.userEmail = email
                callback(Result.Completed(AuthenticationResult.SUCCESS))
            }, { throwable ->
                callback(if (throwable is HttpException && throwable.code() == 401) {
                    Result.Completed(AuthenticationResult.UNAUTHORIZED)
                } else {
                    Result.NetworkError
                })
            })
    }

    companion object {
        /**
         * Static, so it can be shown without a manager. The single OK button only dismisses the
         * dialog.
         */
        fun showSubscriptionExpiredMessage(activity: Activity) {
            AlertDialog.Builder(activity, R.style.ThemedDialog)
                .setMessage(R.string.subscription_expired_message)
                .setPositiveButton(R.string.general_ok_button, null)
                .show()
        }
    }
}
