/*
 * Base activity for playback screens. While resumed, it hears Cast session changes and maps them
 * onto three hooks that subclasses can override, and it can hand a bound player service to a
 * callback. The listener is added in onResume and removed in onPause, so the hooks fire only in
 * the foreground. The session manager is looked up again on each access. It is null when the brand
 * disables Chromecast, when Play services are unavailable, or when the Cast framework throws.
 */
package tv.vhx

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManager
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import tv.vhx.extension.debugLog
import tv.vhx.util.Branded
import tv.vhx.video.playback.VHXPlayerService

/**
 * The base of the screens that play: follows the Cast session and reaches the player service.
 */
open class VimeoOttPlayerActivity : AppCompatActivity() {

    /**
     * Started and resumed sessions both go to onSessionStarted, so subclasses treat reconnecting
     * like connecting. Failures, suspensions and the in-between states are ignored.
     */
    internal val castSessionListener = object : SessionManagerListener<CastSession> {
        override fun onSessionStarted(session: CastSession, sessionId: String) = this@VimeoOttPlayerActivity.onSessionStarted()
        override fun onSessionResumed(session: CastSession, wasSuspended: Boolean) = this@VimeoOttPlayerActivity.onSessionStarted()
        override fun onSessionEnding(session: CastSession) = this@VimeoOttPlayerActivity.onSessionEnding()
        override fun onSessionEnded(session: CastSession, error: Int) = this@VimeoOttPlayerActivity.onSessionEnded()
        override fun onSessionStarting(session: CastSession) = Unit
        override fun onSessionStartFailed(session: CastSession, error: Int) = Unit
        override fun onSessionResuming(session: CastSession, sessionId: String) = Unit
        override fun onSessionResumeFailed(session: CastSession, error: Int) = Unit
        override fun onSessionSuspended(session: CastSession, reason: Int) = Unit
    }

    /** The Cast session manager, where Play services are available and Chromecast is enabled. */
    private val castSessionManager: SessionManager?
        get() = try {
            // The Play services check comes first, so CastContext is only asked for on devices
            // that report success. The catch still covers any exception it throws.
            if (!Branded.disableChromeCast &&
                GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
                CastContext.getSharedInstance(this).sessionManager
            } else null
        } catch (e: Exception) {
            debugLog("Cast unavailable", e)
            null
        }

    override fun onResume() {
        super.onResume()
        castSessionManager?.addSessionManagerListener(castSessionListener, CastSession::class.java)
    }

    override fun onPause() {
        // Removing the listener before super.onPause pairs with the add in onResume, so each
        // resume registers the listener once.
        castSessionManager?.removeSessionManagerListener(castSessionListener, CastSession::class.java)
        super.onPause()
    }

    open fun onSessionStarted() = Unit

    open fun onSessionEnding() = Unit

    open fun onSessionEnded() = Unit

    open fun shouldResumeSubscribeDialog() = false

    /**
     * Binds the player service and hands it to the callback once connected.
     */
    fun requestVHXPlayerService(callback: (VHXPlayerService) -> Unit) {
        bindService(Intent(this, VHXPlayerService::class.java), object : ServiceConnection {
            // The connection is unbound as soon as the service arrives. The callback gets the
            // service once, and the activity keeps no binding. If the binder is not a
            // PlayerBinder, the callback is never called, but the service is still unbound.
            override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                (binder as? VHXPlayerService.PlayerBinder)?.service?.let(callback)
                unbindService(this)
            }

            override fun onServiceDisconnected(name: ComponentName?) = Unit
        }, Context.BIND_AUTO_CREATE)
    }
}
