/*
 * Implemented by screens that react when the user signs in or out.
 */
package tv.vhx.util

interface AuthenticationObserver {
    fun onAuthenticateStateChanged(isLoggedIn: Boolean)
}
