/*
 * Shows the player's current position as formatted text, refreshed on every tick. The text is kept
 * from jittering by reserving a fixed width. At construction, calculateMaxWidthNumber finds the
 * widest decimal digit. On each tick the position text is formatted, and whenever its character
 * count changes, minWidth is recomputed from a copy whose digits are all replaced by that widest
 * digit. The other listener callbacks only forward to the interface defaults.
 */
package kit.player.ui

import android.content.Context
import android.text.TextPaint
import android.util.AttributeSet
import androidx.media3.common.MediaItem
import kit.ext.getDrawTextWith
import kit.ext.sp
import kit.ext.toHMSFormat
import kit.player.IPlayer
import kit.player.IPlayer.ModelState
import kit.player.IPlayer.RepeatMode
import kit.player.IPlayer.TrackGroup
import kit.player.downloader.IPlayerDownloader
import kit.player.downloader.IPlayerDownloader.DownloadInfo
import kit.player.impl.exoplayer.IExoPlayerMode
import kit.player.ui.config.IExoPlayerViewListener
import kit.player.ui.config.IPlayerViewConfig
import kit.widget.Text
import kotlinx.coroutines.CoroutineScope
import kotlin.math.ceil

open class PlayerPositionView : Text, IExoPlayerViewListener {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Computed once, at construction, and reused on every tick. It is a one-character string
     * holding the digit that measured widest.
     */
    private val maxWidthNumber = calculateMaxWidthNumber()
    /**
     * Character count of the last position text used for minWidth. It starts at 0, so the first
     * non-empty tick always sets minWidth.
     */
    private var currentPositionTextCount = 0
    /**
     * Runs on each player tick, after the interface default. It reads currentPosition, formats it
     * with toHMSFormat, and updates the displayed text.
     */
    override suspend fun onTick(scope: CoroutineScope, player: IPlayer<MediaItem, IExoPlayerMode>) {
        super<IExoPlayerViewListener>.onTick(scope, player)
        val positionText = player.currentPosition.toHMSFormat()
        val count = positionText.count()
        // Reserve the width of the widest digit so the text does not jitter while ticking
        if (count != currentPositionTextCount) {
            currentPositionTextCount = count
            // Keeps separators and other non-digits as they are and swaps each digit for the
            // widest one. For example, if the widest digit were 0, "12:34" would be measured as
            // "00:00".
            val maxWidthText = positionText.map {
                if (it.isDigit()) {
                    maxWidthNumber
                } else it
            }.joinToString("")

            paint.also {
                // The measured width is rounded up with ceil so the text is never clipped by a
                // fraction of a pixel, and the horizontal padding is added because minWidth covers
                // the whole view. minWidth is reassigned on each count change, so it can shrink as
                // well as grow.
                minWidth = ceil(it.getDrawTextWith(maxWidthText)).toInt() + paddingStart + paddingEnd
            }
        }
        // Set on every tick, even when the count is unchanged, since the digits themselves change.
        setText(positionText)
    }

    /**
     * Measures each digit 0 through 9 with a fresh TextPaint at size sp(100f) and returns the
     * widest. The measurement uses that paint's defaults, not this view's own paint or text size.
     */
    private fun calculateMaxWidthNumber(): String {
        val paint = TextPaint().apply {
            textSize = sp(100f)
        }
        var maxWidth = 0f
        var number = 0.toString()
        for (i in 0 until 10) {
            val digit = i.toString()
            val width = paint.getDrawTextWith(digit)
            // The comparison is strictly greater, so when several digits tie, the lowest of them
            // is kept. If every width were 0, the result would stay "0".
            if (width > maxWidth) {
                maxWidth = width
                number = digit
            }
        }
        return number
    }

    /**
     * This and the overrides below add no behaviour; each only calls the IExoPlayerViewListener
     * default with its arguments unchanged.
     */
    override fun onAttachPlayer(config: IPlayerViewConfig<MediaItem, IExoPlayerMode>) {
        super<IExoPlayerViewListener>.onAttachPlayer(config)
    }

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

    override fun onModelState(player: IPlayer<MediaItem, IExoPlayerMode>, state: ModelState) {
        super<IExoPlayerViewListener>.onModelState(player, state)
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
