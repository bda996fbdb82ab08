/*
 * Callback that destroys the player held by the given player service.
 */
package tv.vhx.home

import tv.vhx.video.playback.VHXPlayerService

internal object HomeActivityOnSessionEnding1 : (VHXPlayerService) -> Unit {
    override fun invoke(service: VHXPlayerService) {
        service.destroyPlayer()
    }
}
