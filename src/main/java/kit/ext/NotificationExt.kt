/*
 * Top-level helpers post, cancel and check notifications through one lazily created
 * NotificationManagerCompat bound to `app`. The posting helpers look up the channel and create it
 * only when the lookup returns null, using the channel id as its name. They then build a
 * NotificationCompat.Builder with the small icon, pass it to the caller's lambda and post the
 * result by id. Creating a channel also registers its group, named after the group id, before the
 * channel itself. The enabled checks combine the app-wide switch, the group's blocked flag and the
 * channel's importance.
 */
package kit.ext

import android.annotation.SuppressLint
import android.app.Notification
import androidx.annotation.DrawableRes
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationChannelGroupCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * Created on first use, so `app` must already be set before any helper here is called.
 */
val notificationManagerCompat by lazy {
    NotificationManagerCompat.from(app)
}

inline fun simpleTextNotification(
    id: Int,
    channelId: String,
    content: String,
    @DrawableRes smallIcon: Int,
    importance: Int = NotificationManagerCompat.IMPORTANCE_DEFAULT,
    channelBuildAction: (NotificationChannelCompat.Builder) -> Unit = {},
    notificationBuildAction: (NotificationCompat.Builder) -> Unit = {}
) {
    // channelBuildAction and importance only take effect when the channel is first created; for an
    // existing channel both are ignored.
    if (getNotificationChannel(channelId) == null) {
        createNotificationChannel(channelId, channelId, importance, channelBuildAction)
    }
    // createNotificationBuilder repeats the same null lookup with default importance, which finds
    // the channel created just above.
    val builder = createNotificationBuilder(channelId, smallIcon)
        .setContentText(content)
    notificationBuildAction(builder)
    notifyNotification(id, builder.build())
}

inline fun sendNotification(
    id: Int,
    channelId: String,
    @DrawableRes smallIcon: Int,
    importance: Int = NotificationManagerCompat.IMPORTANCE_DEFAULT,
    channelBuildAction: (NotificationChannelCompat.Builder) -> Unit = {},
    notificationBuildAction: (NotificationCompat.Builder) -> Unit
) {
    if (getNotificationChannel(channelId) == null) {
        createNotificationChannel(channelId, channelId, importance, channelBuildAction)
    }
    val builder = createNotificationBuilder(channelId, smallIcon)
    notificationBuildAction(builder)
    notifyNotification(id, builder.build())
}

/**
 * The MissingPermission lint is suppressed, so this function does no permission check of its own;
 * posting again with an id already in use replaces that notification.
 */
@SuppressLint("MissingPermission")
fun notifyNotification(id: Int, notification: Notification) {
    notificationManagerCompat.notify(
        id,
        notification
    )
}

inline fun createNotificationBuilder(
    channelId: String,
    @DrawableRes smallIcon: Int,
    importance: Int = NotificationManagerCompat.IMPORTANCE_DEFAULT,
    channelBuildAction: (NotificationChannelCompat.Builder) -> Unit = {}
): NotificationCompat.Builder {
    if (getNotificationChannel(channelId) == null) {
        createNotificationChannel(channelId, channelId, importance, channelBuildAction)
    }
    return NotificationCompat.Builder(app, channelId)
        .setSmallIcon(smallIcon)
}

inline fun createNotificationChannel(
    channelId: String,
    channelName: String,
    importance: Int = NotificationManagerCompat.IMPORTANCE_DEFAULT,
    channelBuildAction: (NotificationChannelCompat.Builder) -> Unit = {}
) {
    val builder = NotificationChannelCompat.Builder(channelId, importance)
        .setName(channelName)
    channelBuildAction(builder)
    val channel = builder.build()
    // The group is registered before the channel that refers to it, and its display name is simply
    // the group id.
    channel.group?.let { groupId ->
        val groupBuilder = NotificationChannelGroupCompat.Builder(groupId)
            .setName(groupId)
        val groupChannel = groupBuilder.build()
        notificationManagerCompat.createNotificationChannelGroup(groupChannel)
    }
    notificationManagerCompat.createNotificationChannel(channel)
}

inline fun createNotificationChannelGroup(
    groupId: String,
    groupName: String,
    channelBuildAction: (NotificationChannelGroupCompat.Builder) -> Unit = {}
) {
    val builder = NotificationChannelGroupCompat.Builder(groupId)
        .setName(groupName)
    // The lambda runs after the name is set, so a name set inside it replaces groupName.
    channelBuildAction(builder)
    val group = builder.build()
    notificationManagerCompat.createNotificationChannelGroup(group)
}

fun cancelNotification(id: Int) {
    notificationManagerCompat.cancel(id)
}

fun cancelAllNotification() {
    notificationManagerCompat.cancelAll()
}

fun deleteNotificationChannel(channelId: String) {
    notificationManagerCompat.deleteNotificationChannel(channelId)
}

fun deleteNotificationChannelGroup(groupId: String) {
    notificationManagerCompat.deleteNotificationChannelGroup(groupId)
}

fun areNotificationsEnabled(): Boolean {
    return notificationManagerCompat.areNotificationsEnabled()
}

/**
 * 指定渠道是否可用（必须满足：开启通知、开启所属组和开启指定渠道）
 */
fun areNotificationChannelEnabled(channelId: String): Boolean {
    // Without the app-wide switch nothing else matters, so this returns false before any channel
    // lookup.
    if (!areNotificationsEnabled()) return false
    val channel = getNotificationChannel(channelId)
    // A channel that is not registered yet counts as enabled, because the posting helpers create
    // it on first send.
    return if (channel == null) {
        true
    } else {
        if (!channel.group.isNullOrBlank()) {
            // The group was just checked to be non-blank, so the non-null assertion holds here.
            if (!areNotificationGroupEnabled(channel.group!!)) return false
        }
        // Any importance other than IMPORTANCE_NONE counts as enabled, for example IMPORTANCE_LOW.
        channel.importance != NotificationManagerCompat.IMPORTANCE_NONE
    }
}

/**
 * 指定渠道组是否可用（必须满足：开启通知、开启指定组）
 */
fun areNotificationGroupEnabled(groupId: String): Boolean {
    if (!areNotificationsEnabled()) return false
    val group = getNotificationChannelGroup(groupId)
    // A group that is not registered counts as enabled, which is the same rule used for missing
    // channels.
    return if (group == null) {
        true
    } else {
        !group.isBlocked
    }
}

/**
 * Returns null when no channel with this id is registered, which the helpers above treat as the
 * cue to create it.
 */
fun getNotificationChannel(channelId: String) =
    notificationManagerCompat.getNotificationChannelCompat(channelId)

fun getNotificationChannelGroup(groupId: String) =
    notificationManagerCompat.getNotificationChannelGroupCompat(groupId)
