package tv.vhx.video.playback

import android.app.Service
import android.content.Intent
import android.os.Binder

/**
 * The service that keeps playback going; screens reach it by binding.
 */
class VHXPlayerService : Service() {

    inner class PlayerBinder : Binder() {
        val service: VHXPlayerService
            get() = this@VHXPlayerService
    }

    override fun onBind(intent: Intent?) = PlayerBinder()
}
