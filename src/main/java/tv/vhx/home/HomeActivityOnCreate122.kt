/*
 * Error callback that discards any Throwable and does nothing.
 */
package tv.vhx.home

internal object HomeActivityOnCreate122: (Throwable) -> Unit {
    override fun invoke(it: Throwable) = Unit
}
