/*
 * Error consumer that drops any Throwable without action.
 */
package tv.vhx.home

import io.reactivex.functions.Consumer

internal object HomeActivityOnCreate6 : Consumer<Throwable> {
    override fun accept(e: Throwable) = Unit
}
