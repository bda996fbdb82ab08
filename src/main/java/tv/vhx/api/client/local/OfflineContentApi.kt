/*
 * Stores the download state of offline videos in a SQLite table keyed by video id. It offers
 * lookups by video id or download id, a full read, an upsert and a wipe. The database helper is
 * cached for one context, and each access goes through its writable database. Status and reason
 * are stored as enum names and read back by column name.
 */
package tv.vhx.api.client.local

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import io.reactivex.Maybe
import io.reactivex.Single
import tv.vhx.VHXApplication
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.api.models.video.OfflineVideo

/**
 * The videos kept for offline viewing, one row each in a SQLite table.
 */
class OfflineContentApi {

    private val database: SQLiteDatabase
        get() = OfflineContentDatabase.get(VHXApplication.getContext()).writableDatabase

    /**
     * The query runs on whatever thread subscribes. A missing row gives false, not an error.
     */
    fun hasCompleted(videoId: Long): Single<Boolean> = Single.fromCallable {
        find("id = ?", videoId)?.status == DownloadStatus.COMPLETED
    }

    /**
     * Maybe.fromCallable completes empty when find returns null, so an unknown download id yields
     * no item rather than an error.
     */
    fun getByDownloadId(downloadId: Long): Maybe<OfflineVideo> = Maybe.fromCallable { find("download_id = ?", downloadId) }

    /**
     * generateSequence stops at the first null, which comes when moveToNext returns false. Every
     * row is read once, in the query's order.
     */
    fun getAll(): List<OfflineVideo> = database.query(TABLE, null, null, null, null, null, null).use { cursor ->
        generateSequence { if (cursor.moveToNext()) cursor.toOfflineVideo() else null }.toList()
    }

    fun save(video: OfflineVideo) {
        // CONFLICT_REPLACE makes this an upsert on the id primary key: saving a video again
        // replaces its whole row.
        database.insertWithOnConflict(TABLE, null, ContentValues().apply {
            put("id", video.id)
            put("download_id", video.downloadId)
            put("status", video.status.name)
            put("reason", video.reason.name)
            put("current_bytes", video.currentBytes)
            put("total_bytes", video.totalBytes)
            put("drm", video.isDrm)
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun clear() {
        database.delete(TABLE, null, null)
    }

    /**
     * Only the first match is read. download_id has no unique constraint, so if several rows share
     * a download id, only one of them is returned.
     */
    private fun find(selection: String, id: Long) =
        database.query(TABLE, null, selection, arrayOf(id.toString()), null, null, null).use { cursor ->
            if (cursor.moveToFirst()) cursor.toOfflineVideo() else null
        }

    /**
     * valueOf throws if a stored name is not a constant of the enum.
     */
    private fun Cursor.toOfflineVideo() = OfflineVideo(
        id = getLong(getColumnIndexOrThrow("id")),
        downloadId = getLong(getColumnIndexOrThrow("download_id")),
        status = DownloadStatus.valueOf(getString(getColumnIndexOrThrow("status"))),
        reason = DownloadStatus.Reason.valueOf(getString(getColumnIndexOrThrow("reason"))),
        currentBytes = getLong(getColumnIndexOrThrow("current_bytes")),
        totalBytes = getLong(getColumnIndexOrThrow("total_bytes")),
        isDrm = getInt(getColumnIndexOrThrow("drm")) != 0
    )

    private class OfflineContentDatabase(val context: Context) : SQLiteOpenHelper(context, "offline_content.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE $TABLE (id INTEGER PRIMARY KEY, download_id INTEGER NOT NULL, status TEXT NOT NULL, " +
                "reason TEXT NOT NULL, current_bytes INTEGER NOT NULL, total_bytes INTEGER NOT NULL, drm INTEGER NOT NULL)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

        companion object {
            private var instance: OfflineContentDatabase? = null

            /** One helper for the application's context. */
            fun get(context: Context) = instance?.takeIf { it.context === context }
                ?: OfflineContentDatabase(context).also { instance = it }
        }
    }

    private companion object {
        const val TABLE = "offline_videos"
    }
}
