package tv.vhx.home

import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import tv.vhx.ApiStub
import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApiClient

/** Test helpers: the home screen started as the launcher starts it, against the stub API server. */
object Home {

    val context get() = RuntimeEnvironment.getApplication()

    fun launch(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)) =
        Robolectric.buildActivity(HomeActivity::class.java, intent.setClass(context, HomeActivity::class.java)).setup()

    fun start(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)): HomeActivity {
        ApiStub.start()
        return launch(intent).get().also { idle(3000) }
    }

    fun signIn(email: String = "ada@example.com", password: String = "lovelace") {
        ApiStub.start()
        VHXApplication.preferences.privateOAuthToken = VimeoOTTApiClient.signIn(email, password).blockingGet()
        VHXApplication.preferences.userEmail = email
    }

    /** Presses back once the real-time window that follows a navigation has passed. */
    fun HomeActivity.back() {
        Thread.sleep(510)
        onBackPressed()
        idle()
    }

    /** Runs the main looper for the given time. */
    fun idle(millis: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Runs the main looper until the condition holds, as answers from the stub server arrive. */
    fun waitFor(condition: () -> Boolean) {
        val end = System.nanoTime() + 5_000_000_000
        while (!condition() && System.nanoTime() < end) {
            Thread.sleep(20)
            idle()
        }
        assertTrue("condition not met in time", condition())
    }
}
