package kit.player.ui

import android.content.Context
import android.util.AttributeSet
import androidx.media3.common.MediaItem
import kit.ext.toHMSFormat
import kit.player.IPlayer
import kit.player.impl.exoplayer.IExoPlayerMode
import kit.player.ui.config.IExoPlayerViewListener
import kit.widget.Text
import kotlinx.coroutines.CoroutineScope

/**
 * Text view that shows the duration of the player's current media, beside [PlayerPositionView].
 * It refreshes on every tick, so it follows the duration once the media reports it.
 */
open class PlayerDurationView : Text, IExoPlayerViewListener {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override suspend fun onTick(scope: CoroutineScope, player: IPlayer<MediaItem, IExoPlayerMode>) {
        super.onTick(scope, player)
        val durationText = player.duration.toHMSFormat()
        // The text is only set when it changes, so an unchanged duration does not relayout.
        if (text?.toString() != durationText) text = durationText
    }
}
