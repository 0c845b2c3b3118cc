/*
 * Runs a started, unbound service that shows a foreground notification for player downloads.
 * Callers build a parcelable notification description, usually with createNotificationInfo, and
 * pass it to start, which puts it in the start intent. Each onStartCommand reads that description
 * back, creates the channel group and channel if they are missing, then makes the service
 * foreground with the data-sync type. A null intent or a missing extra stops the service instead.
 * Stopping the service removes the notification in onDestroy.
 */
package kit.player.ui.service

import android.annotation.SuppressLint
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import android.os.Parcelable
import androidx.annotation.DrawableRes
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationChannelGroupCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.IntentCompat
import kit.R
import kit.ext.app
import kit.ext.getNotificationChannel
import kit.ext.getNotificationChannelGroup
import kit.ext.notificationManagerCompat
import kotlinx.parcelize.Parcelize

class PlayerDownloadService : Service() {

    /**
     * Carries everything needed to build the group, channel and notification through the intent;
     * importance is read only when the channel does not exist yet.
     */
    @Parcelize
    data class NotificationInfo(
        val notificationId: Int,
        val groupId: String,
        val groupName: String,
        val groupDes: String,
        val channelId: String,
        val channelName: String,
        val channelDes: String,
        val title: String,
        val des: String,
        @DrawableRes
        val smallIcon: Int,
        val importance: Int = NotificationManagerCompat.IMPORTANCE_DEFAULT,
    ) : Parcelable

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // checkIntent runs before the default start result is returned, so the foreground call
        // happens within this start.
        checkIntent(intent); return super.onStartCommand(intent, flags, startId)
    }

    override fun onDestroy() {
        // Leaves the foreground state and removes its notification, so stopping the service also
        // clears the download notification.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    @Suppress("RedundantNullableReturnType")
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    private fun checkIntent(intent: Intent?) {
        // A null intent or one without a NotificationInfo extra calls stopSelf, and the early
        // returns skip sendNotification.
        IntentCompat.getParcelableExtra(
            intent ?: run { stopSelf(); return },
            KEY_NOTIFICATION_INFO,
            NotificationInfo::class.java
        )
            ?.apply { sendNotification(this) }
            ?: run { stopSelf(); return }
    }

    @SuppressLint("InlinedApi")
    private fun sendNotification(info: NotificationInfo) {
        // The group and channel are created only when absent, so later starts reuse them and
        // ignore changed names, descriptions or importance.
        if (getNotificationChannelGroup(info.groupId) == null) {
            NotificationChannelGroupCompat.Builder(info.groupId)
                .setName(info.groupName)
                .setDescription(info.groupDes)
                .build()
                .apply(notificationManagerCompat::createNotificationChannelGroup)
        }

        if (getNotificationChannel(info.channelId) == null) {
            // setGroup links the channel to the group made above, which is why the group is
            // created first.
            val channel = NotificationChannelCompat.Builder(info.channelId, info.importance)
                .setGroup(info.groupId)
                .setName(info.channelName)
                .setDescription(info.channelDes)
                .build()
            notificationManagerCompat.createNotificationChannel(channel)
        }

        val notification = NotificationCompat.Builder(app, info.channelId)
            .setSmallIcon(info.smallIcon)
            .setContentTitle(info.title)
            .setContentText(info.des)
            .build()

        // The same notificationId is used on every start, so a later start with a new title
        // replaces the shown notification in place.
        ServiceCompat.startForeground(
            this,
            info.notificationId,
            notification,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        )
    }

    companion object {

        /**
         * Each call delivers a new intent, so calling it again with a different title updates the
         * notification.
         */
        fun start(context: Context, info: NotificationInfo) =
            context.startService(
                Intent(context, PlayerDownloadService::class.java).apply {
                    putExtra(KEY_NOTIFICATION_INFO, info)
                }
            )

        /**
         * Stopping the service leads to onDestroy, which removes the notification.
         */
        fun stop(context: Context) =
            context.stopService(
                Intent(context, PlayerDownloadService::class.java)
            )

        const val NOTIFICATION_ID = 409

        const val NOTIFICATION_GROUP_ID = "GROUP_PLAYER_DOWNLOAD"

        const val NOTIFICATION_CHANNEL_ID = "PLAYER_DOWNLOAD"

        const val KEY_NOTIFICATION_INFO = "KEY_NOTIFICATION_INFO"

        /**
         * Fills the fixed ids with localized strings; the title also serves as the content text,
         * and channelDes reuses the group's description string.
         */
        fun createNotificationInfo(context: Context, title: String) = with(context) {
            NotificationInfo(
                notificationId = NOTIFICATION_ID,
                groupId = NOTIFICATION_GROUP_ID,
                groupName = getString(R.string.player_notification_group_download),
                groupDes = getString(R.string.player_notification_group_download_des),
                channelId = NOTIFICATION_CHANNEL_ID,
                channelName = getString(R.string.player_notification_channel_download),
                channelDes = getString(R.string.player_notification_group_download_des),
                title = title,
                des = title,
                smallIcon = android.R.drawable.stat_sys_download,
            )
        }

    }

}
