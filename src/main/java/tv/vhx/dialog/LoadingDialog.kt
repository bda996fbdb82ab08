/*
 * A progress dialog that cannot be cancelled. show builds and displays it at once, and the
 * returned wrapper only allows dismissing it.
 */
package tv.vhx.dialog

import android.app.Activity
import android.app.Dialog
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import tv.vhx.R

class LoadingDialog private constructor(private val dialog: Dialog) {

    fun dismiss() = dialog.dismiss()

    companion object {
        fun show(activity: Activity) = LoadingDialog(
            AlertDialog.Builder(activity, R.style.ThemedDialog)
                .setView(ProgressBar(activity))
                .setCancelable(false)
                .show()
        )
    }
}
