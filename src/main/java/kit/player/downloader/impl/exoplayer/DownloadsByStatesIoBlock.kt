/*
 * Wraps impl.getDownloadsByStates as a callable object, fixing the states to query at construction
 * and returning impl's list as is.
 */
package kit.player.downloader.impl.exoplayer

import androidx.media3.common.MediaItem
import kit.player.downloader.IPlayerDownloader

class DownloadsByStatesIoBlock(
    private val impl: ExoPlayerDownloaderImpl,
    private val states: List<IPlayerDownloader.State>,
) {

    suspend operator fun invoke(): List<IPlayerDownloader.DownloadInfo<MediaItem>> {
        return impl.getDownloadsByStates(
            states
        )
    }

}
