package kit.player.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.media3.common.MediaItem
import kit.ext.toHMSFormat
import kit.player.IPlayer
import kit.player.impl.exoplayer.IExoPlayerMode
import kit.player.ui.config.IPlayerViewConfig
import kit.player.ui.config.PlayerCenterHintListener
import kit.widget.Text
import kotlin.math.roundToInt

/**
 * The centre hint text: the volume or brightness as a percentage, or the seek target against the
 * duration, while the matching swipe runs.
 */
open class PlayerGestureHintText : Text, PlayerCenterHintListener {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    private var player: IPlayer<MediaItem, IExoPlayerMode>? = null

    override val playerView: View
        get() = this

    override fun onAttachPlayer(config: IPlayerViewConfig<MediaItem, IExoPlayerMode>) {
        player = config.player
        super.onAttachPlayer(config)
    }

    override fun onDetachedPlayer(config: IPlayerViewConfig<MediaItem, IExoPlayerMode>) {
        super.onDetachedPlayer(config)
        player = null
    }

    override fun onVolumeChange(value: Float?) {
        super.onVolumeChange(value)
        value ?: return
        // A fraction of the full range: 0.5 shows "50%".
        text = "${(value * 100).roundToInt()}%"
    }

    override fun onScreenBrightnessChange(value: Float?) {
        super.onScreenBrightnessChange(value)
        value ?: return
        text = "${(value * 100).roundToInt()}%"
    }

    override fun onSeekBarProgress(value: Long?) {
        super.onSeekBarProgress(value)
        value ?: return
        // The target position against the duration, e.g. "01:05 / 10:00".
        val duration = player?.duration ?: 0L
        text = "${value.toHMSFormat()} / ${duration.toHMSFormat()}"
    }
}
