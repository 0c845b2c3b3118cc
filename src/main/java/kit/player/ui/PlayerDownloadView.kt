/*
 * A clickable image that starts, pauses or resumes a download of the player's current media.
 * onAttachPlayer stores the player config, applies the downloader's enabled state at once and
 * wires a click to startDownload. onDetachedPlayer clears the config, after which onFullChange
 * hides the view. On a click, startDownload looks up the current model's download record in the
 * view tree's lifecycle scope: with no record it queues a new download and retries playback, and
 * with a record it toggles between pausing and resuming based on the record's state. Most listener
 * callbacks pass straight through to the OnlyFullPlayerViewListener defaults.
 */
package kit.player.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View

import androidx.core.view.isVisible
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem

import kit.ext.isMainThread
import kit.ext.onClick
import kit.ext.retry
import kit.player.IPlayer
import kit.player.downloader.IPlayerDownloader
import kit.player.impl.exoplayer.IExoPlayerMode
import kit.player.ui.config.IPlayerViewConfig
import kit.player.ui.config.OnlyFullPlayerViewListener
import kit.widget.Image

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

open class PlayerDownloadView : Image, OnlyFullPlayerViewListener {

    companion object {
        /**
         * Reason code handed to pauseDownload when a running download is paused by a click on this
         * view.
         */
        const val DOWNLOAD_STOP_BY_CLICK = -2
    }

    /**
     * Set only between onAttachPlayer and onDetachedPlayer; while it is null, onFullChange treats
     * downloading as disabled.
     */
    private var playerConfig: IPlayerViewConfig<MediaItem, IExoPlayerMode>? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onAttachPlayer(config: IPlayerViewConfig<MediaItem, IExoPlayerMode>) {
        playerConfig = config
        super.onAttachPlayer(config)
        // Passing null as the old downloader with the current one applies the enabled or dimmed
        // look right away, without waiting for a downloader change.
        onDownloaderChange(config.player, null, config.player.downloader)
        onClick {
            // The downloader is read at click time, so a player whose downloader was removed after
            // attach makes the click a no-op.
            startDownload(config, config.player.downloader ?: return@onClick)
        }
    }

    override fun onDetachedPlayer(config: IPlayerViewConfig<MediaItem, IExoPlayerMode>) {
        super.onDetachedPlayer(config)
        // Cleared after the super call, so any onFullChange from now on hides the view.
        playerConfig = null
    }

    override fun onFullChange(full: Boolean?) {
        // A missing config, missing configData or false enableDownload all yield false, which
        // keeps the view hidden whether or not the player is full.
        val enable = playerConfig?.configData?.value?.enableDownload ?: false
        if (enable) {
            super.onFullChange(full)
        } else {
            isVisible = false
        }
    }

    override fun onAttached(player: IPlayer<MediaItem, IExoPlayerMode>) {
        super<OnlyFullPlayerViewListener>.onAttached(player)
    }

    override fun onDetached(player: IPlayer<MediaItem, IExoPlayerMode>) {
        super<OnlyFullPlayerViewListener>.onDetached(player)
    }

    override fun onModelsChange(
        player: IPlayer<MediaItem, IExoPlayerMode>,
        oldModels: List<IExoPlayerMode>,
        newModels: List<IExoPlayerMode>
    ) {
        super<OnlyFullPlayerViewListener>.onModelsChange(player, oldModels, newModels)
    }

    override suspend fun onTick(scope: CoroutineScope, player: IPlayer<MediaItem, IExoPlayerMode>) {
        super<OnlyFullPlayerViewListener>.onTick(scope, player)
    }

    override suspend fun onModelChange(
        scope: CoroutineScope,
        player: IPlayer<MediaItem, IExoPlayerMode>,
        oldModel: IExoPlayerMode?,
        newModel: IExoPlayerMode
    ) {
        super<OnlyFullPlayerViewListener>.onModelChange(scope, player, oldModel, newModel)
    }

    override suspend fun onPrepareModel(
        scope: CoroutineScope,
        player: IPlayer<MediaItem, IExoPlayerMode>,
        model: IExoPlayerMode
    ) {
        super<OnlyFullPlayerViewListener>.onPrepareModel(scope, player, model)
    }

    override suspend fun onStartLoadModel(
        scope: CoroutineScope,
        player: IPlayer<MediaItem, IExoPlayerMode>,
        model: IExoPlayerMode,
        downloadInfo: IPlayerDownloader.DownloadInfo<MediaItem>?
    ) {
        super<OnlyFullPlayerViewListener>.onStartLoadModel(scope, player, model, downloadInfo)
    }

    override fun onModelState(player: IPlayer<MediaItem, IExoPlayerMode>, state: IPlayer.ModelState) {
        super<OnlyFullPlayerViewListener>.onModelState(player, state)
    }

    override fun onSpeedChange(player: IPlayer<MediaItem, IExoPlayerMode>, speed: Float) {
        super<OnlyFullPlayerViewListener>.onSpeedChange(player, speed)
    }

    override fun onVideoSizeChange(
        player: IPlayer<MediaItem, IExoPlayerMode>,
        width: Int,
        height: Int,
        unAppliedRotationDegrees: Int,
        pixelWidthHeightRatio: Float
    ) {
        super<OnlyFullPlayerViewListener>.onVideoSizeChange(
            player,
            width,
            height,
            unAppliedRotationDegrees,
            pixelWidthHeightRatio
        )
    }

    override fun onRepeatMode(player: IPlayer<MediaItem, IExoPlayerMode>, repeatMode: IPlayer.RepeatMode) {
        super<OnlyFullPlayerViewListener>.onRepeatMode(player, repeatMode)
    }

    override fun onRenderedFirstFrame(player: IPlayer<MediaItem, IExoPlayerMode>) {
        super<OnlyFullPlayerViewListener>.onRenderedFirstFrame(player)
    }

    override fun onTracksChanged(
        player: IPlayer<MediaItem, IExoPlayerMode>,
        groups: List<IPlayer.TrackGroup>
    ) {
        super<OnlyFullPlayerViewListener>.onTracksChanged(player, groups)
    }

    override fun onError(player: IPlayer<MediaItem, IExoPlayerMode>, error: Throwable) {
        super<OnlyFullPlayerViewListener>.onError(player, error)
    }

    override fun onDownloaderChange(
        player: IPlayer<MediaItem, IExoPlayerMode>,
        old: IPlayerDownloader<MediaItem>?,
        downloader: IPlayerDownloader<MediaItem>?
    ) {
        super<OnlyFullPlayerViewListener>.onDownloaderChange(player, old, downloader)
        // With a downloader the view is clickable at full opacity; with none it is disabled and
        // dimmed to 0.4 alpha.
        if (downloader != null) {
            isEnabled = true
            alpha = 1F
        } else {
            isEnabled = false
            alpha = 0.4F
        }
    }

    /**
     * The listener's view is this image itself.
     */
    override val playerView: View get() = this

    override suspend fun onReleasePlayer(player: IPlayer<MediaItem, IExoPlayerMode>) {
        super<OnlyFullPlayerViewListener>.onReleasePlayer(player)
    }

    /**
     * 开始下载
     */
    private fun startDownload(
        config: IPlayerViewConfig<MediaItem, IExoPlayerMode>,
        downloader: IPlayerDownloader<MediaItem>
    ) {
        // Nothing happens if the view has no view tree lifecycle owner; otherwise the job is tied
        // to that lifecycle and is cancelled with it.
        findViewTreeLifecycleOwner()?.lifecycleScope?.launch {
            // A list only set (nothing prepared yet) downloads its first model.
            val currentModel = config.player.run { if (hasModel) currentModel else models.firstOrNull() } ?: return@launch
            // Both the model lookup and the download calls below use this same player instance.
            val player = config.player
            // The media id keys every downloader call below, so lookup, add, pause and resume all
            // address the same entry.
            val mediaId = currentModel.getMediaId(this, player)
            // 判断当前是否是新的
            when (val download = if (isMainThread()) withContext(Dispatchers.IO) { downloader.getDownload(mediaId) } else downloader.getDownload(mediaId)) {
                null -> {
                    // All other downloads are paused before the new one is added, so the new one
                    // does not compete with them.
                    downloader.pauseDownloads()
                    // When the model gives no dedicated download media, the media id itself is
                    // used as the item's URI.
                    val media = currentModel.getDownloadMedia(this, player, mediaId)
                        ?: MediaItem.fromUri(mediaId)
                    downloader.addDownload(
                        mediaId, media, currentModel.getMediaExtra(this, player, mediaId)
                    )
                    // Playback is retried with mustDownload so the player picks up the newly added
                    // download.
                    player.retry(mustDownload = true)
                }
                else -> {
                    when (download.state) {
                        // Queued, removal, restarting and completed downloads are left alone, so a
                        // click in these states changes nothing.
                        IPlayerDownloader.State.Queued,
                        IPlayerDownloader.State.Removed,
                        IPlayerDownloader.State.Removing,
                        IPlayerDownloader.State.Restarting,
                        IPlayerDownloader.State.Completed -> {
                            // 无需处理
                        }
                        // 下载中 暂停下载
                        IPlayerDownloader.State.Downloading -> {
                            // Pausing with DOWNLOAD_STOP_BY_CLICK marks the stop as
                            // user-initiated.
                            downloader.pauseDownload(
                                mediaId, DOWNLOAD_STOP_BY_CLICK
                            )
                        }
                        // 停止 重新下载
                        IPlayerDownloader.State.Stopped, IPlayerDownloader.State.Failed -> {
                            // 继续下载
                            downloader.resumeDownload(mediaId)
                        }
                    }
                }
            }
        }
    }

}
