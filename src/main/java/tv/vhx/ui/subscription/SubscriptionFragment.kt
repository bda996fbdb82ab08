/*
 * Shows one gate layout in two modes chosen by its arguments, switching views between the start
 * choices and the sign-in form. Sign-in checks the fields and the network, then calls
 * SubscriptionManager through the home screen's subscription handler. The result either closes the
 * gate or shows a message. Closing pops the gate off the back stack and dismisses the home
 * screen's splash screen.
 */
package tv.vhx.ui.subscription

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.subscription.SubscriptionManager
import tv.vhx.api.subscription.SubscriptionManager.AuthenticationResult
import tv.vhx.home.HomeActivity
import tv.vhx.util.Device

/**
 * The gate: the welcome gate offers Browse and Sign in (email and password); the renew gate tells
 * a signed-in user that the subscription needs renewing.
 */
class SubscriptionFragment : BaseFragment() {

    /**
     * False when the flag is absent, so every gate from newInstance is a welcome gate.
     */
    private val isRenew get() = requireArguments().getBoolean(ARG_RENEW)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_subscription, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.subscription_title)
            .setText(if (isRenew) R.string.subscription_renew_title else R.string.subscription_welcome_title)
        view.findViewById<Button>(R.id.subscription_browse).apply {
            if (isRenew) setText(R.string.subscription_close_button)
            setOnClickListener {
                // Only the welcome gate turns browsing on; in the renew gate the same button just
                // closes.
                if (!isRenew) VHXApplication.preferences.isBrowsingEnabled = true
                close()
            }
        }
        view.findViewById<View>(R.id.subscription_sign_in).setOnClickListener { showSignIn(true) }
        view.findViewById<View>(R.id.subscription_submit).setOnClickListener { signIn() }
        // Without skipStart the start view shows first. The renew gate never sets skipStart, so it
        // opens on its close button alone.
        showSignIn(requireArguments().getBoolean(ARG_SKIP_START))
    }

    /**
     * For example: the welcome gate with show false shows Sign in and Browse. With show true it
     * shows only email, password and submit. The renew gate with show false shows only the close
     * button.
     */
    private fun showSignIn(show: Boolean) {
        val form = if (show) View.VISIBLE else View.GONE
        val start = if (show || isRenew) View.GONE else View.VISIBLE
        listOf(R.id.subscription_email, R.id.subscription_password, R.id.subscription_submit).forEach { requireView().findViewById<View>(it).visibility = form }
        requireView().findViewById<View>(R.id.subscription_sign_in).visibility = start
        requireView().findViewById<View>(R.id.subscription_browse).visibility = if (show) View.GONE else View.VISIBLE
    }

    private fun signIn() {
        // Only the email is trimmed; spaces around a password count.
        val email = requireView().findViewById<EditText>(R.id.subscription_email).text.toString().trim()
        val password = requireView().findViewById<EditText>(R.id.subscription_password).text.toString()
        when {
            email.isEmpty() || password.isEmpty() -> showMessage(R.string.subscription_sign_in_empty_fields_error)
            !Device.hasNetworkAccess -> showMessage(R.string.general_no_connection_error)
            else -> {
                // Returns silently if the host is not a HomeActivity or has no subscription
                // handler.
                val activity = activity as? HomeActivity ?: return
                SubscriptionManager(activity, activity.subscriptionHandler ?: return).signIn(email, password) { result ->
                    when {
                        result is SubscriptionManager.Result.Completed && result.value == AuthenticationResult.SUCCESS -> {
                            close()
                            activity.onSubscribeSuccess()
                        }
                        result is SubscriptionManager.Result.Completed -> showMessage(R.string.subscription_sign_in_incorrect_password_error)
                        else -> showMessage(R.string.general_no_connection_error)
                    }
                }
            }
        }
    }

    private fun showMessage(message: Int) {
        // Does nothing when the view is gone, as when a sign-in answer comes back after the gate
        // closed.
        view?.findViewById<TextView>(R.id.subscription_message)?.setText(message)
    }

    private fun close() {
        // Pops every back-stack entry down to and including the latest one named SUBSCRIPTION_TAG.
        parentFragmentManager.popBackStack(HomeActivity.SUBSCRIPTION_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        (activity as? HomeActivity)?.dismissSplashScreen()
    }

    companion object {
        private const val ARG_SKIP_START = "Subscription.skipStart"
        private const val ARG_RENEW = "Subscription.renew"
        private const val ARG_ANALYTICS_VIEW = "Subscription.analyticsView"

        fun newInstance(skipStart: Boolean, analyticsView: AnalyticsClient.View?) = SubscriptionFragment().apply {
            arguments = Bundle().apply {
                putBoolean(ARG_SKIP_START, skipStart)
                // The analytics view is stored by its name, or null when none is given.
                putString(ARG_ANALYTICS_VIEW, analyticsView?.name)
            }
        }

        fun newInstanceForRenew() = SubscriptionFragment().apply {
            arguments = Bundle().apply { putBoolean(ARG_RENEW, true) }
        }
    }
}
