/*
 * A text view that shows a download speed while the player is buffering, from one of two sources.
 * When a download record exists for the current media, its bytesPerMs rate is shown. Otherwise, a
 * coroutine started at model load samples the app uid's received-byte counter every two seconds
 * and shows bytes per second since the last sample. onModelState decides visibility, and onTick
 * refreshes from the downloader only while the view is visible. A non-null download record cancels
 * the polling loop, so the two sources never write the text at the same time.
 */
package kit.player.ui

import android.content.Context
import android.net.TrafficStats
import android.util.AttributeSet
import androidx.core.view.isVisible
import androidx.media3.common.MediaItem
import kit.ext.millisFromPowerOn
import kit.ext.isBuffering
import kit.ext.isMainThread
import kit.ext.toByteFormat
import kit.player.IPlayer
import kit.player.downloader.IPlayerDownloader
import kit.player.impl.exoplayer.IExoPlayerMode
import kit.player.ui.config.IExoPlayerViewListener
import kit.player.ui.config.IPlayerViewConfig
import kit.widget.Text
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

open class PlayerNetSpeedView : Text, IExoPlayerViewListener {
    /**
     * Zero means no sample has been taken yet, so the next getNetSpeed call only records a
     * baseline. This field and lastDownloadRxBytes are kept when the loop is cancelled or
     * restarted.
     */
    private var lastTimeStamp: Long = 0
    private var lastDownloadRxBytes: Long = 0

    /**
     * The polling coroutine, or null. startJob cancels any previous loop first, so at most one
     * runs.
     */
    private var job: Job? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    override fun onDetachedPlayer(config: IPlayerViewConfig<MediaItem, IExoPlayerMode>) {
        super.onDetachedPlayer(config)

        // Stops the polling loop so it no longer writes text once the player is detached.
        cancelJob()
    }

    override fun onModelState(
        player: IPlayer<MediaItem, IExoPlayerMode>,
        state: IPlayer.ModelState
    ) {
        super.onModelState(player, state)
        val download = player.download
        val isDownloading = download?.state == IPlayerDownloader.State.Downloading
        // Shown only while buffering, and only if there is no download or it is actively
        // downloading. For example, a buffering player whose download is in any other state hides
        // the view.
        isVisible = player.isBuffering() && (download == null || isDownloading)

        updateSpeed(download)
    }

    override suspend fun onTick(scope: CoroutineScope, player: IPlayer<MediaItem, IExoPlayerMode>) {
        super.onTick(scope, player)

        if (!player.hasModel) return

        // Hidden views skip the downloader lookup entirely.
        if (!isVisible) return
        val currentModel = player.currentModel
        val mediaId = currentModel.getMediaId(scope, player)
        // On the main thread the downloader lookup is moved to Dispatchers.IO. Off it, the lookup
        // runs on the current dispatcher.
        val download = if (isMainThread()) {
            withContext(Dispatchers.IO) {
                player.downloader?.getDownload(mediaId)
            }
        } else {
            player.downloader?.getDownload(mediaId)
        }
        updateSpeed(download)
    }

    /**
     * A null download leaves the current text and any running loop untouched. bytesPerMs is scaled
     * by 1000 to get bytes per second, so 250 becomes 250000 B/S.
     */
    private fun updateSpeed(download: IPlayerDownloader.DownloadInfo<MediaItem>?) {
        if (download != null) {
            cancelJob()

            if (isVisible) {
                text = toByteString(download.bytesPerMs.times(1000))
            }
        }
    }

    override suspend fun onStartLoadModel(
        scope: CoroutineScope,
        player: IPlayer<MediaItem, IExoPlayerMode>, model: IExoPlayerMode, downloadInfo: IPlayerDownloader.DownloadInfo<MediaItem>?
    ) {
        super.onStartLoadModel(scope, player, model, downloadInfo)

        // Polling the system counter is the fallback used only when loading starts without
        // download info.
        if (downloadInfo == null) {
            startJob(scope)
        }
    }

    private fun cancelJob() {
        job?.cancel()
        job = null
    }

    private fun startJob(scope: CoroutineScope) {
        cancelJob()
        // Runs in the caller's scope, so it also ends when that scope is cancelled. The text is
        // written from that scope's dispatcher.
        job = scope.launch {
            while (isActive) {
                text = getNetSpeed(context)
                delay(2 * 1000L)
            }
        }
    }

    private fun getNetSpeed(context: Context): String {
        // This is a per-uid total, so it counts every byte the app receives, not just player
        // traffic.
        val downBytes = TrafficStats.getUidRxBytes(context.applicationInfo.uid)
        val time = millisFromPowerOn
        if (lastTimeStamp == 0L) {
            lastDownloadRxBytes = downBytes
            lastTimeStamp = time
            return toByteString(0)
        }
        val offsetBytes = downBytes - lastDownloadRxBytes
        val offsetTime = time - lastTimeStamp

        lastDownloadRxBytes = downBytes
        lastTimeStamp = time

        // A counter that did not grow or went backwards, or zero elapsed time, shows 0 and avoids
        // dividing by zero.
        if (offsetBytes <= 0 || offsetTime == 0L) {
            return toByteString(0)
        }

        // For example, 500000 bytes over 2000 ms gives 250000 bytes per second.
        return toByteString(offsetBytes * 1000 / offsetTime)
    }

    private fun toByteString(speed: Long): String {
        // Formats a bytes-per-second value using the given unit suffixes.
        return speed.toByteFormat("B/S", "KB/S", "M/S", "G/S", 2, 3)
    }

    /**
     * This and the remaining overrides only forward to the listener defaults and add no behaviour
     * here.
     */
    override fun onAttachPlayer(config: IPlayerViewConfig<MediaItem, IExoPlayerMode>) {
        super.onAttachPlayer(config)
    }

    override fun onAttached(player: IPlayer<MediaItem, IExoPlayerMode>) {
        super.onAttached(player)
    }

    override fun onDetached(player: IPlayer<MediaItem, IExoPlayerMode>) {
        super.onDetached(player)
    }

    override fun onModelsChange(
        player: IPlayer<MediaItem, IExoPlayerMode>,
        oldModels: List<IExoPlayerMode>,
        newModels: List<IExoPlayerMode>
    ) {
        super.onModelsChange(player, oldModels, newModels)
    }

    override suspend fun onModelChange(
        scope: CoroutineScope,
        player: IPlayer<MediaItem, IExoPlayerMode>,
        oldModel: IExoPlayerMode?,
        newModel: IExoPlayerMode
    ) {
        super.onModelChange(scope, player, oldModel, newModel)
    }

    override suspend fun onPrepareModel(
        scope: CoroutineScope,
        player: IPlayer<MediaItem, IExoPlayerMode>, model: IExoPlayerMode
    ) {
        super.onPrepareModel(scope, player, model)
    }

    override fun onError(player: IPlayer<MediaItem, IExoPlayerMode>, error: Throwable) {
        super.onError(player, error)
    }

    override fun onSpeedChange(player: IPlayer<MediaItem, IExoPlayerMode>, speed: Float) {
        super.onSpeedChange(player, speed)
    }

    override fun onVideoSizeChange(
        player: IPlayer<MediaItem, IExoPlayerMode>, width: Int, height: Int,
        unAppliedRotationDegrees: Int, pixelWidthHeightRatio: Float
    ) {
        super.onVideoSizeChange(
            player,
            width,
            height,
            unAppliedRotationDegrees,
            pixelWidthHeightRatio
        )
    }

    override fun onRepeatMode(
        player: IPlayer<MediaItem, IExoPlayerMode>,
        repeatMode: IPlayer.RepeatMode
    ) {
        super.onRepeatMode(player, repeatMode)
    }

    override fun onRenderedFirstFrame(player: IPlayer<MediaItem, IExoPlayerMode>) {
        super.onRenderedFirstFrame(player)
    }

    override fun onDownloaderChange(
        player: IPlayer<MediaItem, IExoPlayerMode>,
        old: IPlayerDownloader<MediaItem>?,
        downloader: IPlayerDownloader<MediaItem>?
    ) {
        super.onDownloaderChange(player, old, downloader)
    }

    override fun onTracksChanged(
        player: IPlayer<MediaItem, IExoPlayerMode>,
        groups: List<IPlayer.TrackGroup>
    ) {
        super.onTracksChanged(player, groups)
    }

    /**
     * Releasing the player does not cancel the loop here. It stops only on detach, on a non-null
     * download record, or when its scope is cancelled.
     */
    override suspend fun onReleasePlayer(player: IPlayer<MediaItem, IExoPlayerMode>) {
        super.onReleasePlayer(player)
    }
}
