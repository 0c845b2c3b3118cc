/*
 * An image view that finishes its host activity when tapped, and hides itself while the player's
 * fullScreenData reports full screen, observing that data from onAttachPlayer until
 * onDetachedPlayer.
 */
package kit.player.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.media3.common.MediaItem
import kit.ext.finishSelf
import kit.ext.findActivity
import kit.ext.onClick
import kit.player.impl.exoplayer.IExoPlayerMode
import kit.player.ui.config.IExoPlayerViewListener
import kit.player.ui.config.IPlayerViewConfig
import kit.widget.Image

class PlayerFinishView : Image, IExoPlayerViewListener {

    constructor(context: Context) : super(context) {
        onClick {
            // findActivity resolves the activity behind the view's context, so a tap closes the
            // screen holding the player.
            context.findActivity().finishSelf()
        }
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        onClick {
            context.findActivity().finishSelf()
        }
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        onClick {
            context.findActivity().finishSelf()
        }
    }

    override fun onAttachPlayer(config: IPlayerViewConfig<MediaItem, IExoPlayerMode>) {
        super.onAttachPlayer(config)
        // observeForever is not tied to any lifecycle, so this observer stays registered until
        // onDetachedPlayer removes it.
        config.fullScreenData.observeForever(::onFullScreen)
    }

    override fun onDetachedPlayer(config: IPlayerViewConfig<MediaItem, IExoPlayerMode>) {
        super.onDetachedPlayer(config)
        config.fullScreenData.removeObserver(::onFullScreen)
    }

    // Hidden while the player is in full screen.
    private fun onFullScreen(full: Boolean?) {
        // A null value is treated like false, so the view is shown.
        visibility = if (full == true) View.GONE else View.VISIBLE
    }
}
