/*
 * Answers device questions from the application context, read afresh on each call.
 */
package tv.vhx.util

import android.content.Context
import android.net.ConnectivityManager
import android.util.TypedValue
import tv.vhx.VHXApplication

object Device {

    enum class Type { PHONE, TABLET, TV }

    private val context: Context
        get() = VHXApplication.getContext()

    private val connectivityManager: ConnectivityManager
        get() = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * TV is checked first; otherwise a smallest width of 600dp or more is a tablet, so 800dp gives
     * TABLET and 411dp gives PHONE.
     */
    fun getType(): Type = when {
        SizeHelper.isTV(context) -> Type.TV
        context.resources.configuration.smallestScreenWidthDp >= 600 -> Type.TABLET
        else -> Type.PHONE
    }

    fun getActionBarHeight(): Int {
        val value = TypedValue()
        // Returns 0 when the theme has no action bar size.
        return if (context.theme.resolveAttribute(android.R.attr.actionBarSize, value, true)) {
            TypedValue.complexToDimensionPixelSize(value.data, context.resources.displayMetrics)
        } else 0
    }

    /**
     * Both network checks read false when there is no active network.
     */
    val hasNetworkAccess: Boolean
        get() = connectivityManager.activeNetworkInfo?.isConnected == true

    val isUsingWifi: Boolean
        get() = connectivityManager.activeNetworkInfo?.type == ConnectivityManager.TYPE_WIFI
}
