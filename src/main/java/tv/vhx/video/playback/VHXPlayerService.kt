/*
 * Stand-in for the player service: video playback (the player engine) is not rebuilt here. Screens
 * bind it, and it stops when told, as the home screen's Cast callbacks need.
 */
package tv.vhx.video.playback

import android.app.Service
import android.content.Intent
import android.os.Binder

class VHXPlayerService : Service() {

    inner class PlayerBinder : Binder() {
        val service: VHXPlayerService
            get() = this@VHXPlayerService
    }

    override fun onBind(intent: Intent?) = PlayerBinder()

    /** There is no player engine to release. */
    fun destroyPlayer() = Unit
}
