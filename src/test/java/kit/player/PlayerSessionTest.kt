/*
 * Binds an ExoPlayerMediaService subclass in-process the way Android binds a MediaLibraryService,
 * and connects to it through an ExoPlayerMediaBrowser subclass. setUp registers the service and
 * its library intent filter with the shadow package manager. It then maps the bind intent to the
 * binder returned by onBind, so the browser's connect reaches this service instance. One test
 * plays a server URL through the connected browser and checks that the service's own player plays
 * it. It also checks that a second connect answers at once with the same browser. The other test
 * makes binding fail and checks that a connect started inside the failing callback reports its own
 * error.
 */
package kit.player

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import androidx.media3.common.MediaItem
import androidx.media3.session.MediaBrowser
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSessionService
import kit.player.session.ExoPlayerMediaBrowser
import kit.player.session.ExoPlayerMediaService
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** An app's background-playback service, bound as Android binds a MediaLibraryService, and its browser. */
@RunWith(RobolectricTestRunner::class)
class PlayerSessionTest {
    /**
     * Empty subclasses, declared as an app would declare its own service and browser.
     */
    class DemoService : ExoPlayerMediaService()
    class DemoBrowser : ExoPlayerMediaBrowser()

    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer().serveWav(30_000)
    private val browser = DemoBrowser()
    private val name = ComponentName(app, DemoService::class.java)
    /**
     * The bind intent uses the MediaSessionService action, while the library action is added below
     * as the service's intent filter.
     */
    private val bind = Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(name)
    private val service = Robolectric.buildService(DemoService::class.java, bind)

    @Before
    fun setUp() {
        initPlayerEnv()
        shadowOf(app.packageManager).addServiceIfNotPresent(name)
        shadowOf(app.packageManager).addIntentFilterForService(name, IntentFilter(MediaLibraryService.SERVICE_INTERFACE))
        /**
         * The service is created once here; every bind of this intent receives the binder from
         * this single onBind call.
         */
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, name, service.create().get().onBind(bind))
    }

    @After
    fun tearDown() {
        browser.release()
        service.destroy()
        server.shutdown()
    }

    @Test
    fun connectPlaysThroughTheServicePlayerAndASecondConnectAnswersAlready() {
        val answers = mutableListOf<Pair<MediaBrowser?, Boolean>>()
        // The callback receives the browser (or null), an error and whether the connection already
        // existed.
        browser.connect(app, DemoService::class.java) { b, _, already -> answers += b to already }
        idleUntil { answers.isNotEmpty() }
        val connected = answers.single().first!!
        assertTrue(connected.isConnected)

        val url = server.url("/a.wav").toString()
        connected.setMediaItem(MediaItem.fromUri(url))
        connected.prepare()
        connected.play()
        val player = service.get().player
        idleUntil { player.isPlaying }
        assertEquals(url, player.currentMediaItem!!.localConfiguration!!.uri.toString())

        browser.connect(app, DemoService::class.java) { b, _, already -> answers += b to already }
        // No idling before this check: a second connect on a connected browser answers
        // synchronously with the same browser and already set to true.
        assertEquals(listOf(connected to false, connected to true), answers)
    }

    @Test
    fun aConnectFromTheCallbackOfAFailedConnectTriesAgain() {
        // Makes every bind of the session action fail, so each connect reports an error.
        shadowOf(app).declareActionUnbindable(MediaSessionService.SERVICE_INTERFACE)
        val errors = mutableListOf<Throwable?>()
        browser.connect(app, DemoService::class.java) { _, e, _ ->
            errors += e
            // Reconnects only from the first callback; the test waits until both connects have
            // answered, each with a non-null error.
            if (errors.size == 1) browser.connect(app, DemoService::class.java) { _, e2, _ -> errors += e2 }
        }
        idleUntil { errors.size == 2 }
        assertTrue(errors.all { it != null })
    }
}
