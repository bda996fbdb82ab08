/*
 * Rebuilds the profile screen each time it is shown. It reads the login state then and wires one
 * button to the home screen's sign-out or subscription gate.
 */
package tv.vhx.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.home.HomeActivity
import tv.vhx.ui.subscription.LaunchOptions

/**
 * Signed in: the user's email and Sign out. Signed out: Sign in, which opens the gate's form.
 */
class ProfileFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_screen, container, false)

    override fun onShown() {
        // Stops quietly if the view is gone or the host is not a HomeActivity.
        val view = view ?: return
        val home = activity as? HomeActivity ?: return
        val isLoggedIn = VHXApplication.preferences.isLoggedIn
        view.findViewById<TextView>(R.id.screen_title).text =
            if (isLoggedIn) VHXApplication.preferences.userEmail else getString(R.string.profile_signed_out_text)
        view.findViewById<Button>(R.id.screen_button).apply {
            visibility = View.VISIBLE
            setText(if (isLoggedIn) R.string.subscription_sign_out_button else R.string.subscription_sign_in_button)
            // The listener keeps the login state read at this showing, so it acts on that state
            // until the screen is shown again.
            setOnClickListener {
                if (isLoggedIn) home.signOutPressed() else home.launchSubscriptionGate(LaunchOptions(skipStart = true))
            }
        }
    }
}
