/*
 * Stand-in for the app store's billing, which is not rebuilt here: it follows the home screen's
 * lifecycle and makes no purchase, so every user stays unpaid.
 */
package tv.vhx.inapp

import android.app.Activity
import android.content.Intent

open class SubscriptionHandler(protected val activity: Activity) {

    open fun onResume() = Unit

    open fun onDestroy() = Unit

    open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) = Unit
}
