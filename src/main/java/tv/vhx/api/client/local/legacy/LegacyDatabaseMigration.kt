package tv.vhx.api.client.local.legacy

import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * Calls back on the main thread once the legacy data is migrated; this project has no legacy data
 * to move.
 */
object LegacyDatabaseMigration {

    fun migrate(callback: () -> Unit) {
        Completable.complete()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(callback)
    }
}
