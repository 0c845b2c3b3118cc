/*
 * Wraps impl.getCurrentDownloads() as a callable object, which CurrentDownloadsCollector invokes
 * inside its IO context.
 */
package kit.player.downloader.impl.exoplayer

import androidx.media3.common.MediaItem
import kit.player.downloader.IPlayerDownloader

class CurrentDownloadsIoBlock(
    private val impl: ExoPlayerDownloaderImpl,
) {

    suspend operator fun invoke(): List<IPlayerDownloader.DownloadInfo<MediaItem>> {
        return impl.getCurrentDownloads()
    }

}
