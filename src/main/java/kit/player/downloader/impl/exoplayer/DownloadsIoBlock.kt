/*
 * Wraps impl.getDownloads for DownloadsCollector and holds the media ids to query.
 */
package kit.player.downloader.impl.exoplayer

import androidx.media3.common.MediaItem
import kit.player.downloader.IPlayerDownloader

internal class DownloadsIoBlock(
    private val impl: ExoPlayerDownloaderImpl,
    private val mediaIds: Array<String>,
) {

    suspend operator fun invoke(): List<IPlayerDownloader.DownloadInfo<MediaItem>> {
        // The array is spread into impl's vararg parameter.
        return impl.getDownloads(
            *mediaIds
        )
    }

}
