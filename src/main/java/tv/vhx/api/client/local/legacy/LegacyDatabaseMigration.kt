package tv.vhx.api.client.local.legacy

import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import tv.vhx.VHXApplication

/**
 * Removes the database of earlier versions, whose rows this version's offline store does not read,
 * once per process, then calls back on the main thread.
 */
object LegacyDatabaseMigration {

    private const val LEGACY_DATABASE = "vhx.db"

    private var migrated = false

    fun migrate(callback: () -> Unit) {
        Completable.fromAction {
            if (!migrated) {
                VHXApplication.getContext().deleteDatabase(LEGACY_DATABASE)
                migrated = true
            }
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(callback)
    }
}
