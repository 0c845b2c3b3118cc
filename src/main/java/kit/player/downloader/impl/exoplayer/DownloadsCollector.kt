/*
 * Loads downloads for several media ids on the IO dispatcher, then passes the list to block.
 */
package kit.player.downloader.impl.exoplayer

import androidx.media3.common.MediaItem
import kit.player.downloader.IPlayerDownloader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DownloadsCollector(
    private val block: suspend CoroutineScope.(List<IPlayerDownloader.DownloadInfo<MediaItem>>) -> Unit,
    private val impl: ExoPlayerDownloaderImpl,
    private val mediaIds: Array<String>,
) {

    suspend fun CoroutineScope.collectDownloads() {
        val downloads = withContext(Dispatchers.IO) {
            DownloadsIoBlock(impl, mediaIds).invoke()
        }
        // This is called after withContext returns, so block runs on the caller's dispatcher with
        // the enclosing scope as its receiver.
        block(
            downloads
        )
    }

}
