/*
 * Debug logging, tagged with the caller's simple class name.
 */
package tv.vhx.extension

import android.util.Log

fun Any.debugLog(message: String, throwable: Throwable? = null) {
    Log.d(javaClass.simpleName, message, throwable)
}
