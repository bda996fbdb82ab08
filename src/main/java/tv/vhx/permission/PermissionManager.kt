/*
 * Reports whether the app holds the storage write permission, checked against the application
 * context.
 */
package tv.vhx.permission

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import tv.vhx.VHXApplication

/**
 * Whether downloads may write to shared storage.
 */
object PermissionManager {

    fun hasPermission() = ContextCompat.checkSelfPermission(VHXApplication.getContext(),
        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED

    fun updatePermissionStatus(activity: Activity, callback: (Boolean) -> Unit) {
        // The callback runs before this returns, with the grant as it stands now.
        callback(hasPermission())
    }
}
