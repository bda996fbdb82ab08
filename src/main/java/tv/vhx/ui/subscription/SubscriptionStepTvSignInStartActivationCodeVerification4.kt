/*
 * RxJava predicate that is true only for a Retrofit HTTP error with status 404.
 */
package tv.vhx.ui.subscription

import io.reactivex.functions.Predicate
import retrofit2.HttpException

object SubscriptionStepTvSignInStartActivationCodeVerification4 : Predicate<Throwable> {
    override fun test(throwable: Throwable): Boolean {
        return throwable is HttpException && throwable.code() == 404
    }
}
