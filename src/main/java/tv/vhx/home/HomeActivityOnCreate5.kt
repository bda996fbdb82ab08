/*
 * Consumer that saves the heartbeat frequency from the settings response into the app preferences.
 */
package tv.vhx.home

import io.reactivex.functions.Consumer
import tv.vhx.VHXApplication
import tv.vhx.api.SegmentSettingsResponse

internal object HomeActivityOnCreate5: Consumer<SegmentSettingsResponse> {
    override fun accept(response: SegmentSettingsResponse) {
        VHXApplication.preferences.segmentHeartbeatFrequency = response.heartbeatFrequency
    }
}
