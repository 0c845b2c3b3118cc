/*
 * Wraps impl.getDownload for one mediaId as a callable object and returns its nullable result
 * unchanged to DownloadCollector.
 */
package kit.player.downloader.impl.exoplayer

import androidx.media3.common.MediaItem
import kit.player.downloader.IPlayerDownloader

internal class DownloadIoBlock(
    private val impl: ExoPlayerDownloaderImpl,
    private val mediaId: String,
) {

    suspend operator fun invoke(): IPlayerDownloader.DownloadInfo<MediaItem>? {
        return impl.getDownload(
            mediaId
        )
    }

}
