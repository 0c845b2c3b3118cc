/*
 * Starts PlayerDownloadService as an app would: the intent from start is built into the service,
 * and the test checks that it runs in the foreground with the given notification title. It also
 * checks that the notification channel and its group carry the group strings from resources.
 * Destroying the service stops the foreground state. A start intent that carries no notification
 * info makes the service stop itself.
 */
package kit.player

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import kit.player.ui.service.PlayerDownloadService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayerDownloadServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        initPlayerEnv()
    }

    @Test
    fun startShowsTheDownloadNotificationAndAStartWithoutInfoStops() {
        PlayerDownloadService.start(app, PlayerDownloadService.createNotificationInfo(app, "Demo"))
        // start only queues the intent; Robolectric builds the service from that queued intent and
        // delivers one start command.
        val controller = Robolectric.buildService(PlayerDownloadService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        val service = shadowOf(controller.get())
        assertEquals(409, service.lastForegroundNotificationId)
        assertEquals("Demo", service.lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
        // The channel and its group are looked up by their fixed ids, which the service must have
        // created during the start.
        val channel = app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("PLAYER_DOWNLOAD")
        assertEquals("GROUP_PLAYER_DOWNLOAD", channel.group)
        val group = app.getSystemService(NotificationManager::class.java)!!.getNotificationChannelGroup(channel.group)
        assertEquals(app.getString(kit.R.string.player_notification_group_download), group.name)
        assertEquals(app.getString(kit.R.string.player_notification_group_download_des), group.description)
        controller.destroy()
        assertTrue(service.isForegroundStopped)

        // A plain intent with no notification info attached.
        val bare = Robolectric.buildService(PlayerDownloadService::class.java, Intent(app, PlayerDownloadService::class.java))
            .create().startCommand(0, 1).get()
        assertTrue(shadowOf(bare).isStoppedBySelf)
    }
}
