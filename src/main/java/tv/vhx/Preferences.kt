/*
 * Wraps one private SharedPreferences file in typed properties: each getter reads the stored
 * value, and each setter writes through a shared editor helper. The signed-in state lives here, so
 * isLoggedIn depends only on whether an OAuth token is stored.
 */
package tv.vhx

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import tv.vhx.api.models.authentication.OAuthToken

/**
 * The app's settings and signed-in state, kept in SharedPreferences.
 */
class Preferences(context: Context) {

    private val prefs = context.getSharedPreferences("vhx_preferences", Context.MODE_PRIVATE)

    val isLoggedIn: Boolean
        get() = privateOAuthToken != null

    var isBrowsingEnabled: Boolean
        get() = prefs.getBoolean("browsing_enabled", false)
        set(value) = edit { it.putBoolean("browsing_enabled", value) }

    var userEmail: String?
        get() = prefs.getString("user_email", null)
        set(value) = edit { it.putString("user_email", value) }

    var previousEmail: String?
        get() = prefs.getString("previous_email", null)
        set(value) = edit { it.putString("previous_email", value) }

    /**
     * SharedPreferences cannot hold a null long, so null means the key is absent. The 0 default of
     * getLong is never returned, because contains is checked first.
     */
    var userId: Long?
        get() = if (prefs.contains("user_id")) prefs.getLong("user_id", 0) else null
        set(value) = edit { if (value == null) it.remove("user_id") else it.putLong("user_id", value) }

    /**
     * The token is kept as Gson JSON. Setting null writes a null string, which SharedPreferences
     * treats as removing the key, so isLoggedIn turns false.
     */
    var privateOAuthToken: OAuthToken?
        get() = prefs.getString("oauth_token", null)?.let { Gson().fromJson(it, OAuthToken::class.java) }
        set(value) = edit { it.putString("oauth_token", value?.let(Gson()::toJson)) }

    var segmentHeartbeatFrequency: Int
        get() = prefs.getInt("segment_heartbeat_frequency", 0)
        set(value) = edit { it.putInt("segment_heartbeat_frequency", value) }

    var isToSyncOverWifiOnly: Boolean
        get() = prefs.getBoolean("sync_over_wifi_only", false)
        set(value) = edit { it.putBoolean("sync_over_wifi_only", value) }

    /**
     * apply() writes to disk in the background, but the in-memory values change at once, so a read
     * right after a write sees the new value.
     */
    private fun edit(block: (SharedPreferences.Editor) -> Unit) = prefs.edit().also(block).apply()
}
