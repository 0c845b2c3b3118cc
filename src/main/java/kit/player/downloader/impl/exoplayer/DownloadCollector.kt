/*
 * Looks up one download by mediaId on the IO dispatcher, then passes the result, which may be
 * null, to block.
 */
package kit.player.downloader.impl.exoplayer

import androidx.media3.common.MediaItem
import kit.player.downloader.IPlayerDownloader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DownloadCollector(
    private val block: suspend CoroutineScope.(IPlayerDownloader.DownloadInfo<MediaItem>?) -> Unit,
    private val impl: ExoPlayerDownloaderImpl,
    private val mediaId: String,
) {

    suspend fun CoroutineScope.collectDownload() {
        val download = withContext(Dispatchers.IO) {
            DownloadIoBlock(impl, mediaId).invoke()

        }
        // block runs back on the caller's dispatcher, with the enclosing scope as its receiver.
        block(
            download
        )
    }

}
