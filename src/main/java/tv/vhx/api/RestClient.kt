package tv.vhx.api

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import io.reactivex.schedulers.Schedulers
import okhttp3.Authenticator
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApi

/**
 * The HTTP client of the API. Requests carry the signed-in user's bearer token; a refused access
 * token is refreshed once, and a refused refresh token is posted to the invalid refresh token
 * LiveData.
 */
object RestClient {

    private val invalidRefreshTokenLiveData = SingleEventLiveData()

    private val client = OkHttpClient.Builder()
        .addInterceptor { chain ->
            val token = VHXApplication.preferences.privateOAuthToken
            chain.proceed(token?.let { chain.request().withToken(it.accessToken) } ?: chain.request())
        }
        .authenticator(TokenAuthenticator)
        .build()

    val api: VimeoOTTApi by lazy {
        Retrofit.Builder()
            .baseUrl(VHXApplication.getContext().getString(R.string.api_base_url))
            .client(client)
            .addConverterFactory(GsonConverterFactory.create(
                GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
            .build()
            .create(VimeoOTTApi::class.java)
    }

    fun getInvalidRefreshTokenLiveData(): LiveData<String> = invalidRefreshTokenLiveData

    private fun Request.withToken(accessToken: String) = newBuilder().header("Authorization", "Bearer $accessToken").build()

    private object TokenAuthenticator : Authenticator {
        override fun authenticate(route: Route?, response: Response): Request? {
            val token = VHXApplication.preferences.privateOAuthToken
            if (token == null || response.priorResponse() != null || response.request().url().encodedPath().endsWith("oauth/token")) {
                return null
            }
            return try {
                val refreshed = api.refreshToken(token.refreshToken).blockingGet()
                VHXApplication.preferences.privateOAuthToken = refreshed
                response.request().withToken(refreshed.accessToken)
            } catch (e: HttpException) {
                invalidRefreshTokenLiveData.postValue(token.refreshToken)
                null
            } catch (e: RuntimeException) {
                // No answer from the server: the token is kept for the next try.
                null
            }
        }
    }

    /**
     * Tells observers of refusals that come after they observe, and only one observer of each, so
     * a screen that observes again after the sign-out it caused is not told again.
     */
    private class SingleEventLiveData : MutableLiveData<String>() {
        private var posted = 0
        private var handled = 0

        override fun observe(owner: LifecycleOwner, observer: Observer<in String>) {
            val since = posted
            super.observe(owner) { value ->
                if (posted > since && handled < posted) {
                    handled = posted
                    observer.onChanged(value)
                }
            }
        }

        override fun setValue(value: String?) {
            posted++
            super.setValue(value)
        }
    }
}
