/*
 * Robolectric tests for PlayerActivity playing a 30 s WAV served by MockWebServer. setUp prepares
 * the player environment and swaps the companion's downloader for a fresh one. tearDown destroys
 * any launched activity, idles the looper so the player releases, releases the downloader,
 * restores the original, and clears the click debounce. launch builds a VIEW intent carrying the
 * URL, title and start position and returns the PlayerRootLayout. Tests then poll the UI with
 * idleUntil and drive it with tap.
 */
package kit.player

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.ViewGroup
import androidx.media3.common.MediaItem
import androidx.lifecycle.Lifecycle
import kit.resetClickDebounce
import kit.R
import kit.ext.loadPlayerHistory
import kit.player.downloader.IPlayerDownloader
import kit.player.history.PlayerHistoryTable
import kit.player.ui.PlayerRootLayout
import kit.player.ui.PlayerSeekBar
import kit.player.ui.activity.PlayerActivity
import kotlinx.coroutines.runBlocking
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    /**
     * A WAV 30,000 ms long; the 00:30 text and a seek bar max of 30,000 both come from this.
     */
    private val server = MockWebServer().serveWav(30_000)
    private val app = RuntimeEnvironment.getApplication()
    private val url get() = server.url("/a.wav").toString()
    /**
     * Kept so that tearDown can close whatever launch started; it stays null when a test builds
     * its own activity.
     */
    private var controller: ActivityController<PlayerActivity>? = null
    private lateinit var appDownloader: IPlayerDownloader<MediaItem>
    private lateinit var downloader: IPlayerDownloader<MediaItem>

    @Before
    fun setUp() {
        initPlayerEnv()
        // the companion's downloader lives as long as the class, so each test swaps in its own
        appDownloader = PlayerActivity.downloader
        downloader = IPlayerDownloader.exoPlayerDownload(app).also { PlayerActivity.downloader = it }
    }

    @After
    fun tearDown() {
        // The lifecycle is only advanced when the activity was not already destroyed.
        controller?.apply { if (get().lifecycle.currentState != Lifecycle.State.DESTROYED) pause().stop().destroy() }
        // the player releases on the main looper
        shadowOf(Looper.getMainLooper()).idle()
        downloader.release()
        PlayerActivity.downloader = appDownloader
        server.shutdown()
        resetClickDebounce()
    }

    private fun launch(position: Long = 0L): PlayerRootLayout {
        // EXTRA_INDEX carries the start position in milliseconds.
        val intent = Intent(app, PlayerActivity::class.java).setAction(Intent.ACTION_VIEW).setData(Uri.parse(url))
            .putExtra(Intent.EXTRA_TITLE, "Demo").putExtra(Intent.EXTRA_INDEX, position)
        val c = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().also { controller = it }
        // The player root is the first child of the content view.
        return c.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as PlayerRootLayout
    }

    @Test
    fun noDataToastsAndFinishes() {
        // An intent with no data, so there is nothing to play.
        val activity = Robolectric.buildActivity(PlayerActivity::class.java, Intent(app, PlayerActivity::class.java))
            .setup().get()
        assertTrue(activity.isFinishing)
        assertEquals(app.getString(R.string.player_no_play_video), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun opensTheUrlAtTheGivenPositionAndPlaysOnTap() {
        val root = launch(position = 12_000)
        // allOf searches the view tree; single() asserts there is exactly one seek bar.
        val seekBar = root.allOf<PlayerSeekBar>().single()
        // loaded and waiting at the position, with title and duration shown
        idleUntil { root.mBinding.durationView.text.toString() == "00:30" }
        assertEquals("Demo", root.mBinding.titleView.text.toString())
        // Still at the requested 12 s before playback starts.
        assertEquals(12_000, seekBar.progress)
        tap(root.mBinding.playView)
        // Progress only passes 12.5 s once playback is running.
        idleUntil { seekBar.progress > 12_500 }
    }

    @Test
    fun pauseSavesThePositionToHistory() {
        val root = launch()
        val seekBar = root.allOf<PlayerSeekBar>().single()
        // A max of 30000 shows that the media's duration has loaded.
        idleUntil { seekBar.max == 30_000 }
        tap(root.mBinding.playView)
        // a drag of the seek bar to 15 s, then pause
        seekBar.onStartTrackingTouch(seekBar)
        seekBar.onProgressChanged(seekBar, 15_000, true)
        seekBar.onStopTrackingTouch(seekBar)
        // The second tap pauses, which saves the position to history.
        tap(root.mBinding.playView)
        var rows: List<PlayerHistoryTable> = emptyList()
        // History is keyed by the id that toMediaId derives from the URL.
        loadPlayerHistory(arrayOf(PlayerActivity.toMediaId(url))).observeForever { rows = it }
        idleUntil { (rows.singleOrNull()?.position ?: 0) >= 15_000 }
        assertEquals("Demo", rows.single().title)
        // Under 18 s: playback ran for less than three seconds after the seek.
        assertTrue(rows.single().position!! < 18_000)
        assertEquals(30_000L, rows.single().duration)
    }

    @Test
    fun downloadButtonDownloadsTheMediaAndPlaysIt() {
        val root = launch()
        tap(root.mBinding.downloadView)
        val id = PlayerActivity.toMediaId(url)
        // the download text follows the downloader's reports to Completed
        idleUntil { root.mBinding.downloadTextView.text.toString() == app.getString(R.string.player_download_complete) }
        var info: IPlayerDownloader.DownloadInfo<*>? = null
        // getDownload runs on a separate thread; join waits for the answer.
        thread { info = downloader.getDownload(id) }.join()
        // The downloaded byte count must equal the whole WAV's size.
        assertEquals(wav(30_000).size.toLong(), info!!.downloadedCount)
        // The stored extra bytes include the title.
        assertTrue(String(info!!.extra!!).contains("Demo"))
        // the tap also starts playback
        val seekBar = root.allOf<PlayerSeekBar>().single()
        idleUntil { seekBar.progress > 500 }
    }

    @Test
    fun barsStayUpUntilTheDelayAndALongPressPlaysFaster() {
        val root = launch()
        val looper = shadowOf(Looper.getMainLooper())
        val bar = root.mBinding.playerBottomBar
        // Starts from loaded media with the bars already hidden.
        idleUntil { root.mBinding.durationView.text.toString() == "00:30" && bar.alpha == 0f }
        tap(root.mBinding.playView)
        fun touch(action: Int) = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action,
            root.width / 2f, root.height / 2f, 0).also { root.dispatchTouchEvent(it); it.recycle() }
        // a tap on the screen shows the bars, which stay up until the 5 s default delay
        touch(MotionEvent.ACTION_DOWN)
        touch(MotionEvent.ACTION_UP)
        // After 1 s the bars are still fully shown.
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals(1f, bar.alpha)
        // Six seconds in total passes the 5 s delay, so the bars hide.
        looper.idleFor(Duration.ofSeconds(5))
        assertEquals(0f, bar.alpha)
        // a long press plays at 3x, and letting go goes back
        touch(MotionEvent.ACTION_DOWN)
        // Idles just past the system long-press timeout.
        looper.idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100L))
        assertEquals("3.0 X", root.mBinding.speedView.text.toString())
        touch(MotionEvent.ACTION_UP)
        // Letting go restores the normal speed label.
        assertEquals(app.getString(R.string.player_play_speed), root.mBinding.speedView.text.toString())
    }
}
