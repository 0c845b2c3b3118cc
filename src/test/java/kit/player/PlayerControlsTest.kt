/*
 * Drives the stock player views as a user would, under Robolectric. setUp hosts a PlayerRootLayout
 * in an activity and binds an exoplayer-backed IPlayer to it. The player gets two models whose
 * media ids point at a MockWebServer serving a 30-second WAV. Tests act through tap, choose and
 * direct seek-bar callbacks. Because playback runs on the player thread against Robolectric's
 * clock, results are awaited with idleUntil before titles, states, positions or LiveData values
 * are asserted. tearDown releases the player and waits for its listeners to empty, then shuts the
 * server down and resets the shared click debounce for the next test.
 */
package kit.player

import android.content.pm.ActivityInfo
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import androidx.media3.common.MediaItem
import kit.resetClickDebounce
import kit.R
import kit.ext.bindDownloadHelper
import kit.ext.bindHistory
import kit.ext.loadPlayerHistory
import kit.ext.bindPlayerView
import kit.player.downloader.IPlayerDownloader
import kit.player.history.PlayerHistoryTable
import kit.player.impl.exoplayer.IExoPlayerMode
import kit.player.ui.PlayerCoverView
import kit.player.ui.PlayerRootLayout
import kit.player.ui.PlayerSeekBar
import kit.player.ui.config.IPlayerViewConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import kotlin.concurrent.thread

/** The stock player views bound to a player (bindPlayerView) with a two-item list, as an app hosts them. */
@RunWith(RobolectricTestRunner::class)
class PlayerControlsTest {
    /**
     * Every path gets the same 30 000 ms WAV, so "/a.wav" and "/b.wav" differ only by URL; that is
     * why durations and seek-bar maxima below are 30 000.
     */
    private val server = MockWebServer().serveWav(30_000)
    private lateinit var activity: AppCompatActivity
    private lateinit var player: IPlayer<MediaItem, IExoPlayerMode>
    /**
     * Returned by bindPlayerView; its LiveData (fullScreenData, screenLockData) and showOrHide are
     * what the tests read and call.
     */
    private lateinit var config: IPlayerViewConfig<MediaItem, IExoPlayerMode>
    private lateinit var root: PlayerRootLayout

    /**
     * A model whose media id is the server URL of path and whose title is fixed; titleView shows
     * that title once the model plays, which is how tests tell A from B.
     */
    private fun model(path: String, title: String) = object : IExoPlayerMode {
        override suspend fun getMediaId(scope: CoroutineScope, player: IPlayer<MediaItem, *>) =
            server.url(path).toString()

        override suspend fun getTitle(scope: CoroutineScope, player: IPlayer<MediaItem, *>) = title
    }

    @Before
    fun setUp() {
        // Sets up kit and a validated network first, since downloads in the download tests wait
        // for one.
        initPlayerEnv()
        activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        root = PlayerRootLayout(activity)
        player = IPlayer.exoPlayer(activity)
        config = player.bindPlayerView(root)
        activity.setContentView(root)
        // Only the list is set here and nothing is prepared, which play() relies on: a tap on play
        // then plays the first item.
        player.models = listOf(model("/a.wav", "A"), model("/b.wav", "B"))
        player.startTick()
    }

    /**
     * Overrides only getMediaId, so the title comes from the interface's default; the choosers
     * label such models by index, not by title.
     */
    private fun untitled(path: String) = object : IExoPlayerMode {
        override suspend fun getMediaId(scope: CoroutineScope, player: IPlayer<MediaItem, *>) =
            server.url(path).toString()
    }

    /** Opens a chooser with [view], checks its labels and taps the one at [index]. */
    private fun choose(view: android.view.View, labels: List<String>, index: Int) {
        tap(view)
        // last() rather than single(): a test that opens more than one chooser leaves earlier
        // dialogs in the fragment manager.
        val dialog = activity.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().last()
        lateinit var items: List<TextView>
        // The dialog's rows appear after it opens, so this waits until the count of all TextViews
        // in it matches; section headers such as line names and the playlist title count as labels
        // too.
        idleUntil { dialog.dialog!!.window!!.decorView.allOf<TextView>().also { items = it }.size == labels.size }
        assertEquals(labels, items.map { it.text.toString() })
        tap(items[index])
    }

    /** A tap on play with the list only set (nothing prepared yet) plays its first item. */
    private fun play() {
        tap(root.mBinding.playView)
        idleUntil { player.currentModelState == IPlayer.ModelState.Play }
    }

    @After
    fun tearDown() {
        player.release()
        // Release finishes through the main looper, so listeners are checked only while idling;
        // the server is shut down after that.
        idleUntil { player.listeners.isEmpty() }
        server.shutdown()
        // Clears the click debounce shared by all views, so the next test's first tap is not
        // dropped.
        resetClickDebounce()
    }

    @Test
    fun pauseSeekAndSpeed() {
        play()
        assertEquals("A", root.mBinding.titleView.text.toString())
        // drag the seek bar to 12 s
        val seekBar = root.allOf<PlayerSeekBar>().single()
        // Waits until the duration has reached the seek bar; a drag before that would be measured
        // against a smaller max.
        idleUntil { seekBar.max == 30_000 }
        // The three calls mimic a drag: start tracking, a user-made progress change to 12 000 ms,
        // stop tracking.
        seekBar.onStartTrackingTouch(seekBar)
        seekBar.onProgressChanged(seekBar, 12_000, true)
        seekBar.onStopTrackingTouch(seekBar)
        idleUntil { player.currentPosition >= 12_000 }
        // Checked at once after reaching 12 000, so a position under 15 000 shows the seek landed
        // near 12 s rather than playback running past it.
        assertTrue(player.currentPosition < 15_000)
        // choose 2.0 X in the speed chooser
        tap(root.mBinding.speedView)
        // single() holds because the speed chooser is the only dialog this test opens.
        val dialog = activity.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().single()
        lateinit var item: TextView
        idleUntil { dialog.dialog!!.window!!.decorView.allOf<TextView>().firstOrNull { it.text == "2.0 X" }?.also { item = it } != null }
        tap(item)
        assertEquals(2f, player.speed)
        assertEquals("2.0 X", root.mBinding.speedView.text.toString())
        // pause
        tap(root.mBinding.playView)
        idleUntil { player.currentModelState == IPlayer.ModelState.Pause }
        // A pause puts the player_download_pause_hint string into the temporary hint view.
        assertEquals(activity.getString(R.string.player_download_pause_hint), root.mBinding.tempHintView.text.toString())
    }

    @Test
    fun fullScreenAndScreenLock() {
        play()
        // Full screen sets fullScreenData, asks for sensor landscape, stretches the root to
        // MATCH_PARENT and shows the previous button; the second tap undoes the flag, the
        // orientation and the button.
        tap(root.mBinding.fullView)
        assertTrue(config.fullScreenData.value!!)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, root.layoutParams.width)
        assertTrue(root.mBinding.previousView.isVisible)
        tap(root.mBinding.fullView)
        assertFalse(config.fullScreenData.value!!)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
        assertFalse(root.mBinding.previousView.isVisible)

        val lock = root.allOf<kit.player.ui.PlayerLockView>().single()
        tap(lock)
        assertTrue(config.screenLockData.value!!)
        assertEquals(activity.getString(R.string.player_screen_locked), root.mBinding.tempHintView.text.toString())
        // while locked a tap on the screen brings back the lock button only
        config.showOrHide(true, immediately = true)
        assertEquals(1f, lock.alpha)
        assertEquals(0f, root.mBinding.playerBottomBar.alpha)
        tap(lock)
        assertFalse(config.screenLockData.value!!)
        assertEquals(activity.getString(R.string.player_screen_un_lock), root.mBinding.tempHintView.text.toString())
    }

    @Test
    fun nextAndPreviousStopAtTheListEnds() {
        play()
        val previous = root.mBinding.previousView
        val next = root.allOf<kit.player.ui.PlayerNextView>().single()
        // With A (index 0) playing, previous is disabled and next is enabled; on B, the last of
        // two, the two swap.
        assertFalse(previous.isEnabled)
        assertTrue(next.isEnabled)
        tap(next)
        idleUntil { root.mBinding.titleView.text.toString() == "B" }
        assertTrue(previous.isEnabled)
        assertFalse(next.isEnabled)
        tap(previous)
        idleUntil { root.mBinding.titleView.text.toString() == "A" }
        assertFalse(previous.isEnabled)
        assertTrue(next.isEnabled)
    }

    @Test
    fun downloadTapBeforePlayDownloadsTheFirstItem() {
        // Binds the downloader to the player, and the config enables the download button, before
        // anything is prepared.
        val downloader = player.bindDownloadHelper(IPlayerDownloader.exoPlayerDownload(activity))
        config.updateConfig(IPlayerViewConfig.Config(enableDownload = true))
        tap(root.mBinding.downloadView)
        var info: IPlayerDownloader.DownloadInfo<MediaItem>? = null
        val id = server.url("/a.wav").toString()
        // getDownload runs on a worker thread joined at once, so it is never called on the main
        // thread; polling goes on until A's entry is Completed.
        idleUntil { thread { info = downloader.getDownload(id) }.join(); info?.state == IPlayerDownloader.State.Completed }
        downloader.release()
    }

    @Test
    fun aPrepareReplacingOneThatAwaitsItsDownloadReportsNoError() {
        val downloader = player.bindDownloadHelper(IPlayerDownloader.exoPlayerDownload(activity))
        // paused downloads stay queued, so the first prepare keeps waiting for A's download
        downloader.pauseDownloads()
        val errors = mutableListOf<Throwable>()
        // Collects every error the player reports, to show that replacing the waiting prepare
        // reports none.
        player.addListener(object : IPlayer.IListener<MediaItem, IExoPlayerMode> {
            override fun onError(player: IPlayer<MediaItem, IExoPlayerMode>, error: Throwable) { errors += error }
        })
        player.prepare(0, awaitDownload = true)
        val id = server.url("/a.wav").toString()
        // Once A's download exists, the prepare of index 0 is known to be waiting on it.
        idleUntil { var info: Any? = null; thread { info = downloader.getDownload(id) }.join(); info != null }
        // Replaces the waiting prepare with one of index 1 without awaitDownload; Pause means B
        // got prepared without playing.
        player.prepare(1)
        idleUntil { player.currentModelState == IPlayer.ModelState.Pause }
        assertEquals(emptyList<Throwable>(), errors)
        downloader.release()
    }

    @Test
    fun aPreloadedModelPlays() {
        val b = player.models[1]
        player.addPreloadModel(b)
        // Waits until the preload of B is stored, so the prepare below can use it.
        idleUntil { player.getPreloadModel(b) != null }
        player.prepare(1)
        player.play()
        // A position above 500 ms shows the clock really moves, not just that the state flipped to
        // Play.
        idleUntil { player.currentModelState == IPlayer.ModelState.Play && player.currentPosition > 500 }
        assertEquals("B", root.mBinding.titleView.text.toString())
        assertEquals(30_000L, player.duration)
    }

    @Test
    fun theEndGoesOnByRepeatModeAndPlayAfterTheEndStartsAgain() {
        play()
        // Off: the end of A goes on to B
        player.currentPosition = 29_500
        idleUntil { root.mBinding.titleView.text.toString() == "B" && player.currentModelState == IPlayer.ModelState.Play }
        // One: the end of B plays B again
        player.repeatMode = IPlayer.RepeatMode.One
        player.currentPosition = 29_500
        // A position between 1 and 1 000 shows B restarted from its start rather than moving on.
        idleUntil { player.currentModelState == IPlayer.ModelState.Play && player.currentPosition in 1..1_000 }
        assertEquals("B", root.mBinding.titleView.text.toString())
        // Off at the last model: it ends, and play starts again from 0
        player.repeatMode = IPlayer.RepeatMode.Off
        player.currentPosition = 29_500
        // B is the last model, so with Off the player stops in End; a tap on play then starts B
        // again from near 0.
        idleUntil { player.currentModelState == IPlayer.ModelState.End }
        tap(root.mBinding.playView)
        idleUntil { player.currentModelState == IPlayer.ModelState.Play }
        assertTrue(player.currentPosition < 1_000)
    }

    @Test
    fun atRestTheRingIsHiddenAndABlankCoverHides() {
        // Before anything is prepared, the loading ring is hidden.
        assertFalse(root.mBinding.loadingView.isVisible)
        // A cover string of only whitespace counts as no cover and hides the cover view.
        config.setCover(" ")
        assertFalse(root.allOf<PlayerCoverView>().single().isVisible)
    }

    @Test
    fun theLinesAndPlaylistChoosersPlayThePick() {
        val lineView = root.mBinding.lineUrlView
        // In full screen with no lines configured, the line button stays hidden until lineUrlList
        // is set.
        config.fullScreen(true)
        assertFalse(lineView.isVisible)
        val lines = listOf("L1" to listOf(untitled("/1a"), untitled("/1b")), "L2" to listOf(untitled("/2a"), untitled("/2b")))
        config.updateConfig(IPlayerViewConfig.Config(lineUrlList = lines))
        assertTrue(lineView.isVisible)
        assertEquals(activity.getString(R.string.player_line_url), lineView.text.toString())
        // Labels list each line's name followed by its items' indices from 0, so index 5 is L2's
        // "1", which is lines[1].second[1].
        choose(lineView, listOf("L1", "0", "1", "L2", "0", "1"), 5)
        idleUntil { player.currentModelState == IPlayer.ModelState.Play }
        assertSame(lines[1].second[1], player.currentModel)

        val list = listOf(untitled("/a"), untitled("/b"), untitled("/c"))
        player.models = list
        // The playlist chooser shows its title, then 1-based numbers, so index 3 ("3") picks
        // list[2].
        choose(root.mBinding.playListView, listOf(activity.getString(R.string.player_play_list), "1", "2", "3"), 3)
        idleUntil { player.currentModelState == IPlayer.ModelState.Play && player.currentModel === list[2] }
    }

    @Test
    fun theEndSavesTheEndedModelsPositionToHistory() {
        // A title lookup that takes a second, as over a slow network, lets the player go on to B first.
        val a = object : IExoPlayerMode {
            override suspend fun getMediaId(scope: CoroutineScope, player: IPlayer<MediaItem, *>) = server.url("/a.wav").toString()
            override suspend fun getTitle(scope: CoroutineScope, player: IPlayer<MediaItem, *>): String { delay(1_000); return "A" }
        }
        // Only A is replaced with the slow-title model; B is kept from setUp.
        player.models = listOf(a, player.models[1])
        player.bindHistory()
        play()
        player.currentPosition = 29_500
        var rows: List<PlayerHistoryTable> = emptyList()
        // Observes the history rows stored under A's URL.
        loadPlayerHistory(arrayOf(server.url("/a.wav").toString())).observeForever { rows = it }
        // Waits until B is current and has played past 1 s, so that A's row is judged after the
        // switch.
        idleUntil { player.currentModel !== a && player.currentPosition > 1_000 }
        // A's saved position must be near its end (at least 29 000 of 30 000), not B's position or
        // 0.
        idleUntil { (rows.singleOrNull()?.position ?: 0) >= 29_000 }
    }
}
