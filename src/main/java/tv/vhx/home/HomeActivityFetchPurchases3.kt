/*
 * Error callback that discards any Throwable it receives and does nothing.
 */
package tv.vhx.home

internal object HomeActivityFetchPurchases3 : (Throwable) -> Unit {
    override fun invoke(it: Throwable) = Unit
}
