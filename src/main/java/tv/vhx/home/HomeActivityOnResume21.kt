/*
 * Sets up an alert builder for an invalid-token error that the user can close only with OK.
 */
package tv.vhx.home

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import tv.vhx.R
import tv.vhx.VHXApplication

internal class HomeActivityOnResume21(private val outer: HomeActivityOnResume2): (AlertDialog.Builder) -> Unit {
    override fun invoke(it: AlertDialog.Builder) {
        it.setTitle(R.string.general_errors_generic_title_error)
        it.setMessage(R.string.general_errors_invalid_token_message_error)
        // Not cancelable, so back presses or outside taps cannot skip the sign-out.
        it.setCancelable(false)
        it.setPositiveButton(R.string.general_ok_button, DialogInterface.OnClickListener { dialog, which ->
            VHXApplication.signOut()
            // The restart runs only after sign-out.
            VHXApplication.restart(outer.activity)
        })
    }
}
