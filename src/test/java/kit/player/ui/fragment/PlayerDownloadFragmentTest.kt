/*
 * Tests PlayerDownloadFragment against a real exoplayer downloader and a MockWebServer. "/done"
 * completes at once, while any other path trickles 1 MiB at 1 KiB per 100 ms, so it can be paused
 * or deleted mid-run. Downloads are added the way PlayerActivity adds them. The screen is opened
 * from the intent that startFragmentContainer builds, and waitFor idles the main looper until rows
 * reach a state. The tests check titles, state text, pause, open and delete, including selection
 * that survives a row being replaced by progress. A last test drives PlayerDownloadAdapterListener
 * directly to check that a full-list refresh counts one changed row.
 */
package kit.player.ui.fragment

import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import androidx.media3.common.MediaItem
import java.time.Duration
import java.util.concurrent.TimeUnit
import kit.R
import kit.activity.FragmentContainerActivity
import kit.dialog.TipsDialogFragment
import kit.ext.PlayerDownloadAdapterListener
import kit.ext.startFragmentContainer
import kit.ext.toJson
import kit.player.downloader.IPlayerDownloader
import kit.player.initPlayerEnv
import kit.player.tap
import kit.player.ui.activity.PlayerActivity
import kit.recyclerview.BindingAdapter
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayerDownloadFragmentTest {
    /**
     * A getter, so each access returns the application of the test now running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    private lateinit var downloader: IPlayerDownloader<MediaItem>

    @Before
    fun setUp() {
        initPlayerEnv()
        // "/done" finishes at once; "/slow" trickles so it is still running when paused.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (request.path == "/done") MockResponse().setBody(Buffer().write(ByteArray(2048)))
                else MockResponse().setBody(Buffer().write(ByteArray(1 shl 20)))
                    .throttleBody(1024, 100, TimeUnit.MILLISECONDS)
        }
        server.start()
        // A fresh downloader for this test's application, read by the fragment.
        downloader = IPlayerDownloader.exoPlayerDownload(app).also { PlayerActivity.downloader = it }
    }

    @After
    fun tearDown() {
        downloader.release()
        server.shutdown()
    }

    /** Adds a download the way PlayerActivity's model does: tagged media id, DownloadExtract extra. */
    private fun add(path: String, title: String): Pair<String, String> {
        val url = server.url(path).toString()
        val mediaId = PlayerActivity.toMediaId(url)
        // The extra is the JSON of DownloadExtract (url and title) in UTF-8; the row title shown
        // by the fragment comes from it.
        downloader.addDownload(
            mediaId,
            MediaItem.fromUri(url),
            PlayerActivity.DownloadExtract(url, title).toJson().toByteArray(Charsets.UTF_8)
        )
        return mediaId to url
    }

    /** Downloads report on DownloadManager's threads and the main looper: run both until [done]. */
    private fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            // Idles 200 ms of Robolectric time per step and sleeps in real time, so
            // DownloadManager's own threads get to progress between checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            Thread.sleep(20)
        }
    }

    private fun PlayerDownloadFragment.row(mediaId: String): PlayerDownloadHolder? {
        // -1 when there is no list yet, so the row reads as absent.
        val position = adapter.dataList?.indexOfFirst { it.mediaId == mediaId } ?: -1
        if (position < 0) return null
        // Null also when the holder is not laid out or is not a PlayerDownloadHolder.
        return mBinding.list.list.findViewHolderForAdapterPosition(position) as? PlayerDownloadHolder
    }

    private fun PlayerDownloadFragment.state(mediaId: String) = row(mediaId)?.mBinding?.tvState?.text?.toString()

    /** The screen's intent as startFragmentContainer builds it, launched here by Robolectric. */
    private fun open(): PlayerDownloadFragment {
        var intent: Intent? = null
        // The block receives the built intent as this; it is only captured here and launched by
        // Robolectric below.
        app.startFragmentContainer<PlayerDownloadFragment> { intent = this }
        val activity = Robolectric.buildActivity(FragmentContainerActivity::class.java, intent).setup().get()
        return activity.supportFragmentManager.fragments.filterIsInstance<PlayerDownloadFragment>().single()
    }

    @Test
    fun listsPausesOpensAndDeletesDownloads() {
        val (doneId, doneUrl) = add("/done", "Done clip")
        val (slowId, _) = add("/slow", "Slow clip")
        val fragment = open()
        val activity = fragment.requireActivity()

        val complete = app.getString(R.string.player_download_complete)
        // Either text counts as running, since the slow download may not have started when both
        // rows first appear.
        val running = setOf(app.getString(R.string.player_download_wait), app.getString(R.string.player_download_ing))
        waitFor("both rows") { fragment.state(doneId) == complete && fragment.state(slowId) in running }
        assertEquals("Done clip", fragment.row(doneId)!!.mBinding.tvTitle.text.toString())
        assertEquals("Slow clip", fragment.row(slowId)!!.mBinding.tvTitle.text.toString())
        // a completed row has no pause button
        assertFalse(fragment.row(doneId)!!.mBinding.tvPause.isVisible)

        // A completed row opens the player with the download's url.
        tap(fragment.row(doneId)!!.itemView)
        // A tap on a completed row starts PlayerActivity with the download's URL as the intent
        // data.
        val play = shadowOf(activity).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, play.component!!.className)
        assertEquals(doneUrl, play.dataString)

        tap(fragment.row(slowId)!!.mBinding.tvPause)
        // Pause has to reach both the row text and the downloader state before the test goes on.
        waitFor("paused row") {
            fragment.state(slowId) == app.getString(R.string.player_download_stop) &&
                downloader.getDownload(slowId)?.state == IPlayerDownloader.State.Stopped
        }

        tap(fragment.row(doneId)!!.mBinding.tvDelete)
        // Deleting asks for confirmation in a TipsDialogFragment in the fragment's child manager;
        // only its OK button removes the download.
        val tips = fragment.childFragmentManager.fragments.filterIsInstance<TipsDialogFragment>().single()
        tap(tips.mBinding.tvOk)
        // After the delete, only the slow row is left, and the downloader no longer knows the
        // completed one.
        waitFor("deleted row") { fragment.adapter.dataList?.map { it.mediaId } == listOf(slowId) }
        assertNull(downloader.getDownload(doneId))
    }

    @Test
    fun aDownloadWithoutExtraIsListedAndASelectedRunningRowIsDeletedThroughProgress() {
        val bareId = server.url("/done").toString()
        // Media id is the raw URL and the extra is null, so the row has no stored title and shows
        // the media id instead.
        downloader.addDownload(bareId, MediaItem.fromUri(bareId), null)
        val (slowId, _) = add("/slow", "Slow clip")
        val fragment = open()
        waitFor("both rows") { fragment.row(bareId) != null && fragment.row(slowId) != null }
        assertEquals(bareId, fragment.row(bareId)!!.mBinding.tvTitle.text.toString())

        // These two taps select every row, the slow one included, before its progress arrives.
        tap(fragment.mBinding.tvDeleteAll)
        tap(fragment.mBinding.tvSelectAll)
        val before = fragment.adapter.dataList!!.first { it.mediaId == slowId }
        // A progress report replaces slow's data item with a higher downloadedCount.
        waitFor("a progress report") { fragment.adapter.dataList!!.first { it.mediaId == slowId }.downloadedCount > before.downloadedCount }
        // The replacement must still show as checked, so the selection is kept across the row
        // being replaced.
        waitFor("the replaced row checked") { fragment.row(slowId)?.mBinding?.checkbox?.isChecked == true }
        tap(fragment.mBinding.tvDelete)
        tap(fragment.childFragmentManager.fragments.filterIsInstance<TipsDialogFragment>().single().mBinding.tvOk)
        // Deleting the selection removes both rows, and cancels slow's download while it is still
        // running.
        waitFor("an empty list") { fragment.adapter.dataList.isNullOrEmpty() && downloader.getDownload(slowId) == null }
    }

    @Test
    fun aFullListRefreshRedrawsARowWhoseProgressChanged() {
        // Maps each download to a (mediaId, downloadedCount) pair, so a refresh with a new count
        // yields data that compares as different.
        val listener = object : PlayerDownloadAdapterListener<Pair<String, Long>, MediaItem>() {
            override fun getMediaId(data: Pair<String, Long>?) = data?.first
            override suspend fun downloadToData(download: IPlayerDownloader.DownloadInfo<MediaItem>) =
                download.mediaId to download.downloadedCount
        }
        listener.adapter = BindingAdapter()
        var changed = 0
        listener.adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeChanged(positionStart: Int, itemCount: Int, payload: Any?) { changed += itemCount }
        })
        // Same id "a" and Downloading state each time; only the count, used twice, changes between
        // calls.
        fun info(count: Long) = IPlayerDownloader.DownloadInfo("a", MediaItem.EMPTY, IPlayerDownloader.State.Downloading, null, count, 100, 0, count, 0)
        runBlocking {
            listener.onAllDownloadList(listOf(info(10)))
            listener.onAllDownloadList(listOf(info(20)))
        }
        // Two full lists with one item each, 10 then 20: the second call reports exactly one
        // changed item, not a removal and an insertion, and the list holds the new pair.
        assertEquals(1, changed)
        assertEquals("a" to 20L, listener.adapter.dataList!!.single())
    }
}
