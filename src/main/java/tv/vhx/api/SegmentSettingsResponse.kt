/*
 * Segment settings body; heartbeat_frequency maps to heartbeatFrequency.
 */
package tv.vhx.api

data class SegmentSettingsResponse(val heartbeatFrequency: Int)
