package tv.vhx

import android.app.Application
import android.content.Context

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
    }
}
