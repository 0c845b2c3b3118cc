/*
 * A ProgressBar that shows the value a player gesture is changing. Volume and brightness arrive as
 * fractions and are scaled onto the bar's max. Seek positions are written into progress unscaled.
 * Each player tick sets max to the media duration and keeps the filled fraction, so seek values
 * land on the right scale. Every other listener callback only defers to the
 * PlayerCenterHintListener defaults.
 */
package kit.player.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ProgressBar
import androidx.media3.common.MediaItem
import kit.player.IPlayer
import kit.player.downloader.IPlayerDownloader
import kit.player.impl.exoplayer.IExoPlayerMode
import kit.player.ui.config.IPlayerViewConfig
import kit.player.ui.config.PlayerCenterHintListener
import kotlinx.coroutines.CoroutineScope

/**
 * 滑动屏幕的时候左右滑动的进度window视图
 */
class PlayerGestureProgress : ProgressBar, PlayerCenterHintListener {

    constructor(context : Context) : super(context)

    constructor(context : Context, attrs : AttributeSet?) : super(context, attrs)

    constructor(context : Context, attrs : AttributeSet?, defStyleAttr : Int) : super(context, attrs, defStyleAttr)

    /**
     * Returns the bar itself, so the hint host shows this ProgressBar directly as the gesture
     * view.
     */
    override val playerView: View get() {
        return this
    }

    //声音实时改变
    override fun onVolumeChange(value : Float?) {
        super.onVolumeChange(value)
        //获取到当前音量比例,对应这进度条的进度即可
        value ?: return
        // Treats value as a fraction of max: 0.5 with max 100 gives progress 50. ProgressBar
        // clamps the result to its range. A null value leaves the current progress unchanged.
        progress = (value * max).toInt()
    }

    //屏幕亮度实时回调
    override fun onScreenBrightnessChange(value : Float?) {
        super.onScreenBrightnessChange(value)
        value ?: return
        // Uses the same scaling as volume, so one bar can show either value. For example, 0.25
        // with max 200 gives 50.
        progress = (value * max).toInt()
    }

    //快进快退的时候,会触发这个回调
    override fun onSeekBarProgress(value : Long?) {
        super.onSeekBarProgress(value)
        value ?: return
        // Uses the seek value as-is, not as a fraction. It only lines up with the bar after onTick
        // has set max to the duration in the same unit.
        progress = value.toInt()
    }

    //监听进度条
    override suspend fun onTick(
        coroutineScope : CoroutineScope,
        player : IPlayer<MediaItem, IExoPlayerMode>
    ) {
        super.onTick(coroutineScope, player)
        // Reads the duration each tick, because it can be unknown at first and only known later.
        val duration = player.duration.toInt()
        //需要更新
        if (max != duration && duration > 0){
            // Reads the fraction before max changes, because setting a smaller max first would
            // clamp progress and lose it. Example: progress 30 of max 100 gives 0.3; a duration of
            // 60000 then gives progress 18000.
            val percent = progress.toFloat() / max
            max = duration
            progress = percent.times(max).toInt()
        }
    }

    /**
     * This and the overrides below only call the interface defaults. They add no bar updates for
     * attach, model, state, error, speed, track or release events.
     */
    override fun onAttachPlayer(config : IPlayerViewConfig<MediaItem, IExoPlayerMode>) {
        super.onAttachPlayer(config)
    }

    override fun onDetachedPlayer(config : IPlayerViewConfig<MediaItem, IExoPlayerMode>) {
        super.onDetachedPlayer(config)
    }

    override fun onAttached(player : IPlayer<MediaItem, IExoPlayerMode>) {
        super.onAttached(player)
    }

    override fun onDetached(player : IPlayer<MediaItem, IExoPlayerMode>) {
        super.onDetached(player)
    }

    override fun onModelsChange(player : IPlayer<MediaItem, IExoPlayerMode>, oldModels : List<IExoPlayerMode>, newModels : List<IExoPlayerMode>) {
        super.onModelsChange(player, oldModels, newModels)
    }

    override suspend fun onModelChange(coroutineScope : CoroutineScope, player : IPlayer<MediaItem, IExoPlayerMode>, oldModel : IExoPlayerMode?, newModel : IExoPlayerMode) {
        super.onModelChange(coroutineScope, player, oldModel, newModel)
    }

    override suspend fun onPrepareModel(coroutineScope : CoroutineScope, player : IPlayer<MediaItem, IExoPlayerMode>, model : IExoPlayerMode) {
        super.onPrepareModel(coroutineScope, player, model)
    }

    override suspend fun onStartLoadModel(coroutineScope : CoroutineScope, player : IPlayer<MediaItem, IExoPlayerMode>, model : IExoPlayerMode, downloadInfo : IPlayerDownloader.DownloadInfo<MediaItem>?) {
        super.onStartLoadModel(coroutineScope, player, model, downloadInfo)
    }

    override fun onModelState(player : IPlayer<MediaItem, IExoPlayerMode>, state : IPlayer.ModelState) {
        super.onModelState(player, state)
    }

    override fun onError(player : IPlayer<MediaItem, IExoPlayerMode>, error : Throwable) {
        super.onError(player, error)
    }

    override fun onSpeedChange(player : IPlayer<MediaItem, IExoPlayerMode>, speed : Float) {
        super.onSpeedChange(player, speed)
    }

    override fun onVideoSizeChange(player : IPlayer<MediaItem, IExoPlayerMode>, width : Int, height : Int, unAppliedRotationDegrees : Int, pixelWidthHeightRatio : Float) {
        super.onVideoSizeChange(player, width, height, unAppliedRotationDegrees, pixelWidthHeightRatio)
    }

    override fun onRepeatMode(player : IPlayer<MediaItem, IExoPlayerMode>, repeatMode : IPlayer.RepeatMode) {
        super.onRepeatMode(player, repeatMode)
    }

    override fun onRenderedFirstFrame(player : IPlayer<MediaItem, IExoPlayerMode>) {
        super.onRenderedFirstFrame(player)
    }

    override fun onDownloaderChange(player : IPlayer<MediaItem, IExoPlayerMode>, old : IPlayerDownloader<MediaItem>?, downloader : IPlayerDownloader<MediaItem>?) {
        super.onDownloaderChange(player, old, downloader)
    }

    override fun onTracksChanged(player : IPlayer<MediaItem, IExoPlayerMode>, groups : List<IPlayer.TrackGroup>) {
        super.onTracksChanged(player, groups)
    }

    override suspend fun onReleasePlayer(player : IPlayer<MediaItem, IExoPlayerMode>) {
        super.onReleasePlayer(player)
    }

}
