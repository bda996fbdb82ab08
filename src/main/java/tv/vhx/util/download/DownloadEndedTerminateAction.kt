package tv.vhx.util.download

import io.reactivex.functions.Action
import tv.vhx.extension.debugLog

/**
 * Runs once the download-completed receiver's lookup has finished, found or not.
 */
object DownloadEndedTerminateAction : Action {
    override fun run() {
        debugLog("Broadcast onReceive() done")
    }
}
