/*
 * When a completed download belongs to the item now playing, queues the model after it in the
 * player's list through addOrResumeDownload; every other download event is ignored.
 */
package kit.ext

import androidx.media3.common.MediaItem
import kit.player.IPlayer
import kit.player.downloader.IPlayerDownloader
import kit.player.impl.exoplayer.IExoPlayerMode

/**
 * Once the currently playing item has finished downloading, starts downloading the next model.
 */
class BindAutoDownloadNextDownloadListener(
    private val owner: IPlayer<MediaItem, IExoPlayerMode>,
): IPlayerDownloader.IListener<MediaItem> {

    override suspend fun onDownload(downloadInfo: IPlayerDownloader.DownloadInfo<MediaItem>) {
        super.onDownload(downloadInfo)
        if(downloadInfo.state != IPlayerDownloader.State.Completed) {
            return
        }
        if (!owner.hasModel) {
            return
        }
        val curModel = owner.currentModel
        val scope = owner.scope
        val playMediaId = curModel.getMediaId(scope, owner)
        // Only the current item's download triggers this, so the next item finishing its own
        // download does not chain further.
        if (playMediaId != downloadInfo.mediaId) {
            return
        }
        val index = owner.currentIndex + 1
        // With four models and the current index at 3, index 4 is past the end, so nothing is
        // queued.
        val model = owner.models.getOrNull(index) ?: return
        owner.addOrResumeDownload(owner.scope, model)
    }

}
