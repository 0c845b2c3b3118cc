/*
 * Shows or hides a central hint view while the player is attached to a view config, driven by
 * three LiveData values on that config: device volume, screen brightness and a pending seek
 * position. Attaching subscribes the three value handlers and detaching unsubscribes them, so
 * attach must come before detach for the same config. Every handler applies one rule: a non-null
 * value shows the view and null hides it. The player lifecycle overrides only defer to the parent
 * listener's defaults.
 */
package kit.player.ui.config

import android.view.View
import androidx.core.view.isInvisible
import androidx.media3.common.MediaItem
import kit.player.IPlayer
import kit.player.downloader.IPlayerDownloader
import kit.player.impl.exoplayer.IExoPlayerMode
import kotlinx.coroutines.CoroutineScope

interface PlayerCenterHintListener : IExoPlayerViewListener {

    /**
     * The view whose visibility the handlers toggle; isInvisible keeps its layout space while
     * hidden, so surrounding views do not shift when the hint appears.
     */
    val playerView: View

    override fun onAttachPlayer(
        config: IPlayerViewConfig<MediaItem, IExoPlayerMode>
    ) {
        // The parent's attach logic runs before the hint is hidden and the observers are added.
        super.onAttachPlayer(config)
        // The hint stays hidden until one of the observed values is set
        playerView.isInvisible = true
        // observeForever has no lifecycle owner, so these subscriptions stay until removeObserver
        // runs in onDetachedPlayer. If a value is already set, LiveData delivers it at once and
        // can make the hint visible right away.
        config.deviceVolumeData.observeForever(::onVolumeChange)
        config.screenBrightnessData.observeForever(::onScreenBrightnessChange)
        config.needSeekPositionData.observeForever(::onSeekBarProgress)
    }

    override fun onDetachedPlayer(
        config: IPlayerViewConfig<MediaItem, IExoPlayerMode>
    ) {
        // Mirrors onAttachPlayer: the parent runs first, then the same three handlers are removed.
        super.onDetachedPlayer(config)
        config.deviceVolumeData.removeObserver(::onVolumeChange)
        config.screenBrightnessData.removeObserver(::onScreenBrightnessChange)
        config.needSeekPositionData.removeObserver(::onSeekBarProgress)
    }

    /**
     * The three handlers write the same view, so the last delivery wins: volume 0.5f shows the
     * hint, then a null seek position hides it although volume is still set.
     */
    fun onVolumeChange(value: Float?) {
        playerView.isInvisible = value == null
    }

    fun onScreenBrightnessChange(value: Float?) {
        playerView.isInvisible = value == null
    }

    /**
     * A seek position of 0L is non-null and shows the hint; only null hides it.
     */
    fun onSeekBarProgress(
        value: Long?
    ) {
        playerView.isInvisible = value == null
    }

    /**
     * This and the following overrides only call the parent implementation, so hint behaviour
     * changes belong in the three value handlers.
     */
    override fun onAttached(player: IPlayer<MediaItem, IExoPlayerMode>) {
        super.onAttached(player)
    }

    override fun onDetached(player: IPlayer<MediaItem, IExoPlayerMode>) {
        super.onDetached(player)
    }

    override fun onModelsChange(
        player: IPlayer<MediaItem, IExoPlayerMode>,
        oldModels: List<IExoPlayerMode>,
        newModels: List<IExoPlayerMode>,
    ) {
        super.onModelsChange(player, oldModels, newModels)
    }

    override suspend fun onTick(scope: CoroutineScope, player: IPlayer<MediaItem, IExoPlayerMode>) {
        super.onTick(scope, player)
    }

    override suspend fun onModelChange(
        scope: CoroutineScope,
        player: IPlayer<MediaItem, IExoPlayerMode>,
        oldModel: IExoPlayerMode?,
        newModel: IExoPlayerMode,
    ) {
        super.onModelChange(scope, player, oldModel, newModel)
    }

    override suspend fun onPrepareModel(
        scope: CoroutineScope,
        player: IPlayer<MediaItem, IExoPlayerMode>,
        model: IExoPlayerMode,
    ) {
        super.onPrepareModel(scope, player, model)
    }

    override suspend fun onStartLoadModel(
        scope: CoroutineScope,
        player: IPlayer<MediaItem, IExoPlayerMode>,
        model: IExoPlayerMode,
        downloadInfo: IPlayerDownloader.DownloadInfo<MediaItem>?,
    ) {
        super.onStartLoadModel(scope, player, model, downloadInfo)
    }

    override fun onModelState(
        player: IPlayer<MediaItem, IExoPlayerMode>,
        state: IPlayer.ModelState
    ) {
        super.onModelState(player, state)
    }

    override fun onError(
        player: IPlayer<MediaItem, IExoPlayerMode>,
        error: Throwable
    ) {
        super.onError(player, error)
    }

    override fun onSpeedChange(player: IPlayer<MediaItem, IExoPlayerMode>, speed: Float) {
        super.onSpeedChange(player, speed)
    }

    override fun onVideoSizeChange(
        player: IPlayer<MediaItem, IExoPlayerMode>,
        width: Int,
        height: Int,
        unAppliedRotationDegrees: Int,
        pixelWidthHeightRatio: Float,
    ) {
        super.onVideoSizeChange(player, width, height, unAppliedRotationDegrees, pixelWidthHeightRatio)
    }

    override fun onRepeatMode(player: IPlayer<MediaItem, IExoPlayerMode>, repeatMode: IPlayer.RepeatMode) {
        super.onRepeatMode(player, repeatMode)
    }

    override fun onRenderedFirstFrame(player: IPlayer<MediaItem, IExoPlayerMode>) {
        super.onRenderedFirstFrame(player)
    }

    override fun onDownloaderChange(
        player: IPlayer<MediaItem, IExoPlayerMode>,
        old: IPlayerDownloader<MediaItem>?,
        downloader: IPlayerDownloader<MediaItem>?,
    ) {
        super.onDownloaderChange(player, old, downloader)
    }

    override fun onTracksChanged(
        player: IPlayer<MediaItem, IExoPlayerMode>,
        groups: List<IPlayer.TrackGroup>,
    ) {
        super.onTracksChanged(player, groups)
    }

    /**
     * Release adds nothing here; the hint observers are removed only through onDetachedPlayer.
     */
    override suspend fun onReleasePlayer(player: IPlayer<MediaItem, IExoPlayerMode>) {
        super.onReleasePlayer(player)
    }
}
