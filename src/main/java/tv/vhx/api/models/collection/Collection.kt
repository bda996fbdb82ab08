/*
 * A collection from the API, with its videos and category flag.
 */
package tv.vhx.api.models.collection

import tv.vhx.api.models.video.Video

data class Collection(
    val id: Long,
    val title: String,
    val isCategory: Boolean,
    val videos: List<Video>
)
