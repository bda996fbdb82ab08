package tv.vhx.firebase

import android.os.Bundle
import tv.vhx.home.HomeActivity

/**
 * Notification data arrives as strings: the video and collection ids become longs, in place.
 */
fun Bundle.parseNotificationData(): Bundle = apply {
    listOf(HomeActivity.LAUNCH_VIDEO_EXTRA, HomeActivity.LAUNCH_COLLECTION_EXTRA).forEach { key ->
        (get(key) as? String)?.toLongOrNull()?.let { putLong(key, it) }
    }
}
