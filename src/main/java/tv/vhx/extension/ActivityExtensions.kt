package tv.vhx.extension

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import tv.vhx.VHXApplication
import tv.vhx.branded.BrandedManager
import tv.vhx.inapp.AmazonSubscriptionHandler
import tv.vhx.inapp.SubscriptionHandler

/** Gives the activity's action bar the brand's colour. */
fun applyTheme(activity: Activity) {
    (activity as? AppCompatActivity)?.supportActionBar?.setBackgroundDrawable(ColorDrawable(BrandedManager.getBrandedProduct().color))
}

/** The Amazon appstore's handler on Amazon installs, the plain one elsewhere. */
fun createSubscriptionHandler(activity: Activity): SubscriptionHandler =
    if (VHXApplication.wasInstalledFromAmazon) AmazonSubscriptionHandler(activity) else SubscriptionHandler(activity)

/** Looks the view up on first use, once the content view is set. */
fun <T : View> Activity.lazyBind(id: Int): Lazy<T?> = lazy(LazyThreadSafetyMode.NONE) { findViewById<T>(id) }
