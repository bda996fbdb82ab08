/*
 * Error handler that ignores the Throwable's details and shows a generic check-connection toast.
 */
package tv.vhx.home

import tv.vhx.R
import tv.vhx.VHXApplication

internal object HomeActivityNavigateToFragment4 : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
        VHXApplication.showToast(R.string.general_errors_generic_check_connection_error)
    }
}
