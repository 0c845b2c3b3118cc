/*
 * Loads the current downloads from ExoPlayerDownloaderImpl and passes the list to block, using the
 * IO dispatcher only when the caller is on the main thread.
 */
package kit.player.downloader.impl.exoplayer

import androidx.media3.common.MediaItem
import kit.ext.isMainThread
import kit.player.downloader.IPlayerDownloader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class CurrentDownloadsCollector(
    private val block: suspend CoroutineScope.(List<IPlayerDownloader.DownloadInfo<MediaItem>>) -> Unit,
    private val impl: ExoPlayerDownloaderImpl,
) {

    suspend fun CoroutineScope.collectCurrentDownloads() {
        // Switches to the IO dispatcher only when called from the main thread.
        val currentDownloads = if (isMainThread())
            withContext(Dispatchers.IO) {
                CurrentDownloadsIoBlock(impl).invoke()
            }
        else
            impl.getCurrentDownloads()

        // This runs after withContext returns, so block executes on the caller's original
        // dispatcher with the enclosing scope as its receiver.
        block(
            currentDownloads
        )
    }

}
