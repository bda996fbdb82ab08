/*
 * Gives download code the same network check that Device makes.
 */
package tv.vhx.util.download

import tv.vhx.util.Device

object ConnectivityHelper {
    val hasNetworkAccess: Boolean
        get() = Device.hasNetworkAccess
}
