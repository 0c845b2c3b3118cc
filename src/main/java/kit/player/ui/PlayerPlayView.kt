/*
 * Shows a play or pause icon that follows the player's model state, and turns taps into the
 * matching player command. When a player is attached, the icon is synced at once from the current
 * state. A click handler is installed that reads the state again at tap time. After that, each
 * onModelState callback picks the icon for the new state. The single shared field, currentIcon,
 * lets repeated state callbacks skip redundant image reloads. Every other listener callback only
 * forwards to the interface default.
 */
package kit.player.ui

import android.content.Context
import android.util.AttributeSet
import androidx.media3.common.MediaItem
import kit.R
import kit.ext.onClick
import kit.ext.retry
import kit.player.IPlayer
import kit.player.IPlayer.ModelState
import kit.player.IPlayer.ModelState.Buffer
import kit.player.IPlayer.ModelState.End
import kit.player.IPlayer.ModelState.Error
import kit.player.IPlayer.ModelState.Pause
import kit.player.IPlayer.ModelState.Play
import kit.player.IPlayer.ModelState.Prepare
import kit.player.IPlayer.ModelState.Stop
import kit.player.IPlayer.RepeatMode
import kit.player.IPlayer.TrackGroup
import kit.player.downloader.IPlayerDownloader
import kit.player.downloader.IPlayerDownloader.DownloadInfo
import kit.player.impl.exoplayer.IExoPlayerMode
import kit.player.ui.config.IExoPlayerViewListener
import kit.player.ui.config.IPlayerViewConfig
import kit.widget.Image
import kotlinx.coroutines.CoroutineScope

/**
 * Acts as a listener of the player view config, so the player drives it through these callbacks
 * rather than the view polling.
 */
open class PlayerPlayView : Image, IExoPlayerViewListener {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    // Last applied drawable, so the image is only reset when the icon actually changes
    private var currentIcon = 0

    /**
     * Applies the icon for the state the player is already in, so the view is correct before any
     * later state event arrives.
     */
    override fun onAttachPlayer(config: IPlayerViewConfig<MediaItem, IExoPlayerMode>) {
        super<IExoPlayerViewListener>.onAttachPlayer(config)
        onModelState(config.player, config.player.currentModelState)
        // The lambda reads config.player.currentModelState on each tap rather than capturing it
        // here, so it acts on the state at the moment of the click.
        onClick {
            with(config.player) {
                // This mapping mirrors the icon choice in onModelState. Every state that shows the
                // pause icon pauses on tap. Every state that shows the play icon plays or retries.
                when (currentModelState) {
                    // Stop and Error go through retry() rather than play(), so stopped and failed
                    // playback restarts from these states; finished playback restarts at 0.
                    Stop,
                    Error,
                    -> retry()
                    End -> retry(0)
                    Pause -> play()
                    Prepare -> pause()
                    Play -> pause()
                    Buffer -> pause()
                }
            }
        }
    }

    /**
     * Calls the interface default first, then collapses the seven model states into two icons.
     */
    override fun onModelState(player: IPlayer<MediaItem, IExoPlayerMode>, state: ModelState) {
        super<IExoPlayerViewListener>.onModelState(player, state)
        // This is a when expression over ModelState, so it must cover every state. Adding a state
        // forces a choice of icon here, and the click mapping above should be updated to match.
        val icon = when (state) {
            Pause,
            Stop,
            Error,
            End,
            -> R.drawable.icon_player_play
            Prepare,
            Play,
            Buffer,
            -> R.drawable.icon_player_pause
        }
        // currentIcon starts at 0, and Android resource ids are never 0, so the first call always
        // sets the image. For example, Play then Buffer both map to the pause icon, so the Buffer
        // callback leaves the image untouched.
        if (icon != currentIcon) {
            currentIcon = icon
            setImageResource(icon)
        }
    }

    /**
     * This and the overrides below add no behaviour; each only calls the IExoPlayerViewListener
     * default with its arguments unchanged.
     */
    override fun onDetachedPlayer(config: IPlayerViewConfig<MediaItem, IExoPlayerMode>) {
        super<IExoPlayerViewListener>.onDetachedPlayer(config)
    }

    override fun onAttached(player: IPlayer<MediaItem, IExoPlayerMode>) {
        super<IExoPlayerViewListener>.onAttached(player)
    }

    override fun onDetached(player: IPlayer<MediaItem, IExoPlayerMode>) {
        super<IExoPlayerViewListener>.onDetached(player)
    }

    override fun onModelsChange(
        player: IPlayer<MediaItem, IExoPlayerMode>,
        oldModels: List<IExoPlayerMode>,
        newModels: List<IExoPlayerMode>
    ) {
        super<IExoPlayerViewListener>.onModelsChange(player, oldModels, newModels)
    }

    override suspend fun onTick(scope: CoroutineScope, player: IPlayer<MediaItem, IExoPlayerMode>) {
        super<IExoPlayerViewListener>.onTick(scope, player)
    }

    override suspend fun onModelChange(
        scope: CoroutineScope,
        player: IPlayer<MediaItem, IExoPlayerMode>,
        oldModel: IExoPlayerMode?,
        newModel: IExoPlayerMode
    ) {
        super<IExoPlayerViewListener>.onModelChange(scope, player, oldModel, newModel)
    }

    override suspend fun onPrepareModel(
        scope: CoroutineScope,
        player: IPlayer<MediaItem, IExoPlayerMode>,
        model: IExoPlayerMode
    ) {
        super<IExoPlayerViewListener>.onPrepareModel(scope, player, model)
    }

    override suspend fun onStartLoadModel(
        scope: CoroutineScope,
        player: IPlayer<MediaItem, IExoPlayerMode>,
        model: IExoPlayerMode,
        downloadInfo: DownloadInfo<MediaItem>?
    ) {
        super<IExoPlayerViewListener>.onStartLoadModel(scope, player, model, downloadInfo)
    }

    override fun onError(player: IPlayer<MediaItem, IExoPlayerMode>, error: Throwable) {
        super<IExoPlayerViewListener>.onError(player, error)
    }

    override fun onSpeedChange(player: IPlayer<MediaItem, IExoPlayerMode>, speed: Float) {
        super<IExoPlayerViewListener>.onSpeedChange(player, speed)
    }

    override fun onVideoSizeChange(
        player: IPlayer<MediaItem, IExoPlayerMode>,
        width: Int,
        height: Int,
        unAppliedRotationDegrees: Int,
        pixelWidthHeightRatio: Float
    ) {
        super<IExoPlayerViewListener>.onVideoSizeChange(
            player,
            width,
            height,
            unAppliedRotationDegrees,
            pixelWidthHeightRatio
        )
    }

    override fun onRepeatMode(player: IPlayer<MediaItem, IExoPlayerMode>, repeatMode: RepeatMode) {
        super<IExoPlayerViewListener>.onRepeatMode(player, repeatMode)
    }

    override fun onRenderedFirstFrame(player: IPlayer<MediaItem, IExoPlayerMode>) {
        super<IExoPlayerViewListener>.onRenderedFirstFrame(player)
    }

    override fun onDownloaderChange(
        player: IPlayer<MediaItem, IExoPlayerMode>,
        old: IPlayerDownloader<MediaItem>?,
        downloader: IPlayerDownloader<MediaItem>?
    ) {
        super<IExoPlayerViewListener>.onDownloaderChange(player, old, downloader)
    }

    override fun onTracksChanged(player: IPlayer<MediaItem, IExoPlayerMode>, groups: List<TrackGroup>) {
        super<IExoPlayerViewListener>.onTracksChanged(player, groups)
    }

    override suspend fun onReleasePlayer(player: IPlayer<MediaItem, IExoPlayerMode>) {
        super<IExoPlayerViewListener>.onReleasePlayer(player)
    }

}
