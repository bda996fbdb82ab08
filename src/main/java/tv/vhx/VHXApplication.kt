package tv.vhx

import android.app.Application
import android.content.Context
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

        val preferences: Preferences
            get() = Preferences(instance)

        fun showToast(message: Int) {
            Toast.makeText(instance, message, Toast.LENGTH_LONG).show()
        }
    }
}
