/*
 * Defines a generic contract for downloading player media keyed by a string id. Callers queue
 * items and pause, resume or remove them. They read progress either with blocking calls on a
 * worker thread or through callbacks given a suspend block. Progress arrives as DownloadInfo
 * snapshots that pair a State with byte counts, start and update times and a speed, and registered
 * listeners receive them as main-thread suspend calls. The companion factory returns the
 * ExoPlayer-based implementation for MediaItem, rooted in a directory that createExternalFilesDir
 * builds from the Downloads type and a subfolder name.
 */
package kit.player.downloader

import android.content.Context
import android.os.Environment
import androidx.annotation.MainThread
import androidx.annotation.WorkerThread
import androidx.media3.common.MediaItem
import java.io.File
import kit.ext.createExternalFilesDir
import kit.player.downloader.impl.exoplayer.ExoPlayerDownloaderImpl
import kotlinx.coroutines.CoroutineScope

interface IPlayerDownloader<Media> {

    /**
     * Lifecycle states carried by DownloadInfo; each is a data object, so a when over State can be
     * exhaustive without an else branch.
     */
    sealed interface State {
        data object Queued : State
        data object Stopped : State
        data object Downloading : State
        data object Completed : State
        data object Failed : State
        data object Removing : State
        data object Removed : State
        data object Restarting : State
    }

    class DownloadInfo<Media>(
        val mediaId: String,
        val media: Media,
        val state: State,
        val extra: ByteArray?,
        val downloadedCount: Long,
        val totalCount: Long,
        val startTimeMs: Long,
        val updateTimeMs: Long,
        val bytesPerMs: Long
    )

    /**
     * Every callback has an empty default body, so a listener overrides only the ones it needs.
     */
    interface IListener<Media> {
        @MainThread
        suspend fun onDownload(downloadInfo: DownloadInfo<Media>) {}

        @MainThread
        suspend fun onAllDownloadList(downloadList: List<DownloadInfo<Media>>) {}

        @MainThread
        suspend fun onCurrentDownloadList(downloadList: List<DownloadInfo<Media>>) {}
    }

    val scope: CoroutineScope

    val cacheDirFile: File

    var maxParallelDownloads: Int

    fun addDownload(mediaId: String, media: Media, extra: ByteArray?, reason: Int? = null)

    fun addListener(listener: Pair<String?, IListener<Media>>?)

    fun removeListener(listener: Pair<String?, IListener<Media>>?)

    @WorkerThread
    fun getDownload(mediaId: String): DownloadInfo<Media>?

    fun getDownload(mediaId: String, block: suspend CoroutineScope.(downloadInfo: DownloadInfo<Media>?) -> Unit)

    @WorkerThread
    fun getDownloads(vararg mediaId: String): List<DownloadInfo<Media>>?

    fun getDownloads(mediaId: Array<String>, block: suspend CoroutineScope.(downloadList: List<DownloadInfo<Media>>) -> Unit)

    @WorkerThread
    fun getDownloadsByStates(states: List<State>): List<DownloadInfo<Media>>

    fun getDownloadsByStates(states: List<State>, block: suspend CoroutineScope.(downloadList: List<DownloadInfo<Media>>) -> Unit)

    @WorkerThread
    fun getAllDownloads(): List<DownloadInfo<Media>>

    fun getAllDownloads(block: suspend CoroutineScope.(downloadList: List<DownloadInfo<Media>>) -> Unit)

    fun getCurrentDownloads(): List<DownloadInfo<Media>>

    fun getCurrentDownloads(block: suspend CoroutineScope.(downloadList: List<DownloadInfo<Media>>) -> Unit)

    fun removeDownload(mediaId: String)

    fun resumeDownload(mediaId: String)

    fun resumeDownloads()

    fun pauseDownloads()

    fun pauseDownload(mediaId: String, reason: Int = -1)

    fun removeAllDownloads()

    fun release()

    companion object {
        fun exoPlayerDownload(context: Context): IPlayerDownloader<MediaItem> {
            return ExoPlayerDownloaderImpl(
                context,
                context.createExternalFilesDir(
                    Environment.DIRECTORY_DOWNLOADS,
                    "ExoPlayerDownloaderImpl"
                )
            )
        }
    }
}
