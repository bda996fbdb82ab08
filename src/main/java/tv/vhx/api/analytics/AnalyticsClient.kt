package tv.vhx.api.analytics

import tv.vhx.VHXApplication

object AnalyticsClient {

    enum class View { WELCOME_GATE }

    /**
     * Seconds between playback heartbeats, as the segment settings give it.
     */
    var heartbeatFrequency: Int
        get() = VHXApplication.preferences.segmentHeartbeatFrequency
        set(value) {
            VHXApplication.preferences.segmentHeartbeatFrequency = value
        }
}
