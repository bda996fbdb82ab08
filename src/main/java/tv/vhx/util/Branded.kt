package tv.vhx.util

import android.content.pm.PackageManager
import tv.vhx.R
import tv.vhx.VHXApplication

/**
 * The brand's settings, from its resources (brand.xml). The Branch key is the
 * io.branch.sdk.BranchKey meta-data, where Branch reads it too.
 */
object Branded {

    private val context get() = VHXApplication.getContext()

    val branchKey: String
        get() = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData?.getString("io.branch.sdk.BranchKey").orEmpty()

    var hideWelcomeGate = context.resources.getBoolean(R.bool.hide_welcome_gate)

    var signInOnly = context.resources.getBoolean(R.bool.sign_in_only)

    var disableChromeCast = context.resources.getBoolean(R.bool.disable_chromecast)

    val subscriptionIds: Set<String> = context.resources.getStringArray(R.array.subscription_ids).toSet()
}
