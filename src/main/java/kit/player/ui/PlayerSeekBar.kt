package kit.player.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.SeekBar
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.media3.common.MediaItem
import kit.player.IPlayer
import kit.player.impl.exoplayer.IExoPlayerMode
import kit.player.ui.config.IExoPlayerViewListener
import kit.player.ui.config.IPlayerViewConfig
import kotlinx.coroutines.CoroutineScope

/**
 * Seek bar that shows the attached player's position and buffer on each tick, and sends user drags
 * through the config's pending seek position instead of seeking on every move.
 */
open class PlayerSeekBar : AppCompatSeekBar, IExoPlayerViewListener,
    SeekBar.OnSeekBarChangeListener {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    /**
     * Set only between onAttachPlayer and onDetachedPlayer; while null, the touch and progress
     * callbacks do nothing.
     */
    private var playerConfig: IPlayerViewConfig<MediaItem, IExoPlayerMode>? = null

    override fun onAttachPlayer(config: IPlayerViewConfig<MediaItem, IExoPlayerMode>) {
        super.onAttachPlayer(config)
        this.playerConfig = config
        // Syncs the bar right away rather than waiting for the first tick.
        updateProgress(config.player)
        setOnSeekBarChangeListener(this)
        config.needSeekPositionData.observeForever(::onNeedSeekPosition)
    }

    override fun onDetachedPlayer(config: IPlayerViewConfig<MediaItem, IExoPlayerMode>) {
        super.onDetachedPlayer(config)
        config.needSeekPositionData.removeObserver(::onNeedSeekPosition)
        this.playerConfig = null
    }

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        if (fromUser) {
            // A user drag becomes the pending seek position, and the observer below writes it back
            // into progress.
            playerConfig?.needSeekPosition(progress.toLong())
        }
    }

    private fun onNeedSeekPosition(needPosition: Long?) {
        if (needPosition != null) {
            // Setting progress here reaches onProgressChanged with fromUser false, so no new seek
            // request loops back.
            if (this.progress != needPosition.toInt()) {
                this.progress = needPosition.toInt()
            }
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        // Publishing the current position as pending when touch starts stops updateProgress from
        // moving the thumb during the drag.
        this.playerConfig?.player?.currentPosition?.also { position ->
            playerConfig?.needSeekPosition(position)
        }
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        // Clearing the pending value lets ticks update the bar again; the player then seeks only
        // when its duration is known, e.g. releasing at 30000 with duration 60000 sets
        // currentPosition to 30000.
        this.playerConfig?.needSeekPosition(null)
        playerConfig?.player?.also {
            if (it.duration > 0) {
                it.currentPosition = this.progress.toLong()
            }
        }
    }

    override suspend fun onModelChange(
        scope: CoroutineScope,
        player: IPlayer<MediaItem, IExoPlayerMode>,
        oldModel: IExoPlayerMode?,
        newModel: IExoPlayerMode
    ) {
        super.onModelChange(scope, player, oldModel, newModel)
        // Zeroes progress, buffer and max so the previous model's values are not shown for the new
        // one.
        reset()
    }

    private fun reset() {
        this.progress = 0
        this.secondaryProgress = 0
        this.max = 0
    }

    override suspend fun onTick(
        scope: CoroutineScope,
        player: IPlayer<MediaItem, IExoPlayerMode>
    ) {
        super.onTick(scope, player)
        updateProgress(player)
    }

    // Leaves the bar untouched while a seek position is pending.
    private fun updateProgress(player: IPlayer<MediaItem, IExoPlayerMode>) {
        val duration = player.duration.toInt()
        // A duration of zero or less leaves the bar as it was.
        if (duration > 0) {
            val needSeekPosition = playerConfig?.needSeekPositionData?.value
            if (needSeekPosition == null) {
                this.max = duration
                this.secondaryProgress = player.bufferedPosition.toInt()
                this.progress = player.currentPosition.toInt()
            }
        }
    }

}
