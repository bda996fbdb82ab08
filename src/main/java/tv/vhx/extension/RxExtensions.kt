/*
 * Registers a subscription so that clearing the container disposes it.
 */
package tv.vhx.extension

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

fun Disposable.addToContainer(container: CompositeDisposable) {
    container.add(this)
}
