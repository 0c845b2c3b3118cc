/*
 * An image button that advances the attached player to its next item and dims and disables itself
 * when the player reports it is on its last index. The click handler is installed on attach, and
 * the enabled state is recomputed on every model change.
 */
package kit.player.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.media3.common.MediaItem
import kit.ext.isLastIndex
import kit.ext.onClick
import kit.player.IPlayer
import kit.player.impl.exoplayer.IExoPlayerMode
import kit.player.ui.config.IPlayerViewConfig
import kit.player.ui.config.OnlyFullPlayerViewListener
import kit.widget.Image
import kotlinx.coroutines.CoroutineScope

open class PlayerNextView : Image, OnlyFullPlayerViewListener {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    /**
     * The listener's view is this image itself.
     */
    override val playerView: View get() = this

    override fun onAttachPlayer(config: IPlayerViewConfig<MediaItem, IExoPlayerMode>) {
        super.onAttachPlayer(config)
        // The lambda captures this attach's config, so clicks drive whichever player was last
        // attached.
        onClick {
            config.player.next()
        }
    }

    override suspend fun onModelChange(
        scope: CoroutineScope,
        player: IPlayer<MediaItem, IExoPlayerMode>,
        oldModel: IExoPlayerMode?,
        newModel: IExoPlayerMode,
    ) {
        super.onModelChange(scope, player, oldModel, newModel)
        // Dim and disable the button when there is no next item
        if (player.isLastIndex()) {
            alpha = 0.4f
            isEnabled = false
        } else {
            alpha = 1.0f
            isEnabled = true
        }
    }

}
