/*
 * Ties the auto-download listener to the player's lifecycle. Each time a model starts loading, it
 * passes the player's current download info to that listener. When the player is released, it
 * removes the stored pair from the downloader.
 */
package kit.ext

import androidx.media3.common.MediaItem
import kit.player.IPlayer
import kit.player.downloader.IPlayerDownloader
import kit.player.impl.exoplayer.IExoPlayerMode
import kotlinx.coroutines.CoroutineScope

/**
 * Player listener that re-checks the current download when a model starts loading
 * and unregisters the download listener when the player is released.
 */
class BindAutoDownloadNextListener(
    private val downloader: IPlayerDownloader<MediaItem>,
    private val pair: Pair<String?, IPlayerDownloader.IListener<MediaItem>>,
    private val owner: IPlayer<MediaItem, IExoPlayerMode>,
    private val listener: BindAutoDownloadNextDownloadListener,
) : IPlayer.IListener<MediaItem, IExoPlayerMode> {

    override suspend fun onReleasePlayer(player: IPlayer<MediaItem, IExoPlayerMode>) {
        super.onReleasePlayer(player)
        // Removal uses the pair given at construction, whose string half may be null.
        downloader.removeListener(pair)
    }

    override suspend fun onStartLoadModel(
        scope: CoroutineScope,
        player: IPlayer<MediaItem, IExoPlayerMode>,
        model: IExoPlayerMode,
        downloadInfo: IPlayerDownloader.DownloadInfo<MediaItem>?
    ) {
        super.onStartLoadModel(scope, player, model, downloadInfo)
        // If the download already completed before loading began, this lets the listener queue the
        // next model without another event. With no download info there is nothing to check.
        val d = owner.download ?: return
        listener.onDownload(d)
    }

}
