/*
 * A video as the API returns it; description may be null.
 */
package tv.vhx.api.models.video

data class Video(
    val id: Long,
    val title: String,
    val description: String?
)
