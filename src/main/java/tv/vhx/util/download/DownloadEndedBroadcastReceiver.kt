/*
 * Handles the system DownloadManager's completion broadcast by looking up the offline video tied
 * to the finished download id on an IO thread, reading that download's final status, and recording
 * the outcome through DLManager.updateDownloadState. A successful download marks the video
 * completed and posts a notification that opens the home screen on that video. Any other status
 * becomes a paused or failed state, depending on connectivity and the Wi-Fi-only preference.
 * DownloadEndedTerminateAction runs after the lookup ends, whether it succeeded or failed.
 */
package tv.vhx.util.download

import android.annotation.SuppressLint
import android.app.DownloadManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build

import androidx.core.app.NotificationCompat

import io.reactivex.schedulers.Schedulers

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.extension.debugLog
import tv.vhx.home.HomeActivity
import tv.vhx.tablet.HomeTabletActivity
import tv.vhx.util.Device
import tv.vhx.util.SizeHelper
import tv.vhx.util.download.manager.DLManager
import tv.vhx.util.download.manager.queryStatus
import tv.vhx.util.download.state.DownloadState

class DownloadEndedBroadcastReceiver : BroadcastReceiver() {
    /**
     * The Disposable returned by subscribe is not kept, so the lint check on unused results is
     * silenced.
     */
    @SuppressLint("CheckResult")
    override fun onReceive(context: Context, intent: Intent) {
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE == intent.action) {
            // A broadcast without the extra yields id 0, and the lookup still runs with that id.
            val downloadID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0)

            VimeoOTTApiClient.getOfflineContentApi().getByDownloadId(downloadID)
                    .subscribeOn(Schedulers.io())
                    .doAfterTerminate(DownloadEndedTerminateAction)
                    .subscribe(
                            { video ->
                                debugLog("Broadcast onReceive() next: DownloadId: $downloadID")

                                // Check whether the download finished successfully.
                                val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                                // queryStatus gives -1 when no DownloadManager row matches the id,
                                // and in that case the video's state is left unchanged.
                                val status = downloadManager.queryStatus(downloadID)

                                if (status != -1) {
                                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                                        video.status = DownloadStatus.COMPLETED
                                        buildDownloadNotification(context, video.id)
                                        DLManager.updateDownloadState(DownloadState.newInstance(video))
                                    } else {
                                        // No network is checked before the Wi-Fi rule, so a device
                                        // that is offline with Wi-Fi-only sync enabled gets
                                        // NO_CONNECTION rather than WAITING_WIFI.
                                        if (!Device.hasNetworkAccess) {
                                            video.status = DownloadStatus.PAUSED
                                            video.reason = DownloadStatus.Reason.NO_CONNECTION
                                        } else if (VHXApplication.preferences.isToSyncOverWifiOnly && !Device.isUsingWifi) {
                                            video.status = DownloadStatus.PAUSED
                                            video.reason = DownloadStatus.Reason.WAITING_WIFI
                                        } else {
                                            // Progress is reset only on a real failure, while
                                            // paused downloads keep their byte count.
                                            video.currentBytes = 0
                                            video.status = DownloadStatus.FAILED
                                            video.reason = DownloadStatus.Reason.UNKNOWN
                                        }
                                        DLManager.updateDownloadState(DownloadState.newInstance(video))
                                    }
                                }
                            },
                            {
                                // Lookup errors are only logged, and no download state is written.
                                debugLog("Broadcast onReceive() error: DownloadId: $downloadID", it)
                            }
                    )
        }
    }

    /**
     * NotificationChannel is only touched inside the SDK >= O branch, so the API-level lint check
     * is silenced.
     */
    @SuppressLint("NewApi")
    private fun getNotificationBuilder(context: Context): NotificationCompat.Builder {
        val channelId = "VHX.DownloadEndedBroadcastReceiver"
        // From Android O on, a notification needs a channel, so the low-importance channel is
        // registered each time before the builder is bound to its id.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_LOW
            val channel = NotificationChannel(channelId, VHXApplication.iconName, importance)
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)?.createNotificationChannel(channel)
            NotificationCompat.Builder(context, channelId)
        } else {
            NotificationCompat.Builder(context)
        }
    }

    private fun buildDownloadNotification(context: Context, videoId: Long) {
        val notificationIntent = if (SizeHelper.isTablet(context)) {
            Intent(context, HomeTabletActivity::class.java)
        } else {
            Intent(context, HomeActivity::class.java)
        }
        notificationIntent.putExtra(HomeActivity.LAUNCH_VIDEO_EXTRA, videoId)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, whose extra is
        // overwritten with the latest video id.
        val pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        val content = context.getString(R.string.download_notification_title)

        // The notification is posted with the fixed id 0, so a later completed download replaces
        // the previous notification instead of adding another.
        val notificationBuilder = getNotificationBuilder(context)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher))
                .setTicker(content)
                .setContentTitle(content)
                .setContentText(context.getString(R.string.download_notification_content))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)

        (context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)?.notify(0, notificationBuilder.build())
    }

}
