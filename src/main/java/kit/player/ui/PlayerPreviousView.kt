/*
 * Shows a "previous" button that sends clicks to the player and greys itself out at the first
 * item. onAttachPlayer must run before clicks do anything. Each override first calls the
 * OnlyFullPlayerViewListener default.
 */
package kit.player.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.media3.common.MediaItem
import kit.ext.isFirstIndex
import kit.ext.onClick
import kit.player.IPlayer
import kit.player.impl.exoplayer.IExoPlayerMode
import kit.player.ui.config.IPlayerViewConfig
import kit.player.ui.config.OnlyFullPlayerViewListener
import kit.widget.Image
import kotlinx.coroutines.CoroutineScope

open class PlayerPreviousView : Image, OnlyFullPlayerViewListener {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    override val playerView: View
        get() = this

    override fun onAttachPlayer(config: IPlayerViewConfig<MediaItem, IExoPlayerMode>) {
        super<OnlyFullPlayerViewListener>.onAttachPlayer(config)
        // Reads config.player on each click, so the player current at that moment is asked to step
        // back.
        onClick { config.player.previous() }
    }

    override suspend fun onModelChange(
        scope: CoroutineScope,
        player: IPlayer<MediaItem, IExoPlayerMode>,
        oldModel: IExoPlayerMode?,
        newModel: IExoPlayerMode
    ) {
        super<OnlyFullPlayerViewListener>.onModelChange(scope, player, oldModel, newModel)
        // Sets both branches every time, so the button comes back once playback moves past the
        // first index.
        if (player.isFirstIndex()) {
            alpha = 0.4f
            isEnabled = false
        } else {
            alpha = 1f
            isEnabled = true
        }
    }
}
