/*
 * Keeps the one Application instance in a static field, so code without a Context can reach
 * resources, preferences, a main-thread handler and the sign-out and restart helpers. Members that
 * read the lateinit instance throw until onCreate has run.
 */
package tv.vhx

import android.app.Application
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.widget.Toast

class VHXApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        private lateinit var instance: VHXApplication

        @JvmStatic
        fun getContext(): Context = instance

        /**
         * Builds a new wrapper on each read. The wrappers share the same named SharedPreferences,
         * so a write through one shows in the others.
         */
        val preferences: Preferences
            get() = Preferences(instance)

        val uiHandler = Handler(Looper.getMainLooper())

        val wasInstalledFromAmazon: Boolean
            get() = instance.packageManager.getInstallerPackageName(instance.packageName) == "com.amazon.venezia"

        val iconName: String
            get() = instance.getString(R.string.app_name)

        /** Clears the signed-in user; the email stays as the previous one. */
        fun signOut() {
            // Read once into a local so the four writes use one wrapper. The email is copied
            // before it is cleared.
            val preferences = preferences
            preferences.previousEmail = preferences.userEmail
            preferences.privateOAuthToken = null
            preferences.userEmail = null
            preferences.userId = null
        }

        /** Starts the home screen anew, in a new task. */
        fun restart(activity: Activity) {
            // NEW_TASK with CLEAR_TASK drops every activity in the task and starts this activity's
            // own class as the only one.
            activity.startActivity(Intent(activity, activity.javaClass).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
            activity.finish()
        }

        fun showToast(message: Int) {
            Toast.makeText(instance, message, Toast.LENGTH_LONG).show()
        }
    }
}
