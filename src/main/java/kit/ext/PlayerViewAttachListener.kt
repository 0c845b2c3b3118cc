/*
 * Hooks the view into the config's player: on attach it registers the view as a player listener,
 * then hands it the config. On detach it does the reverse in the opposite order. The view must
 * implement both IPlayer.IListener and IExoPlayerViewListener, or the casts throw.
 */
package kit.ext

import android.view.View
import androidx.media3.common.MediaItem
import kit.player.IPlayer
import kit.player.impl.exoplayer.IExoPlayerMode
import kit.player.ui.config.IExoPlayerViewListener
import kit.player.ui.config.IPlayerViewConfig

// Connects the view to the config's player while the view is attached to a window.
@Suppress("UNCHECKED_CAST")
class PlayerViewAttachListener<Model : IPlayer.IModel<MediaItem>>(
    private val view: View,
    private val config: IPlayerViewConfig<MediaItem, Model>,
) : View.OnAttachStateChangeListener {

    /**
     * A view that is already attached has missed its attach event, so the attach step runs at
     * once.
     */
    init {
        if (view.isAttachedToWindow) {
            onViewAttachedToWindow(view)
        }
    }

    override fun onViewAttachedToWindow(v: View) {
        config.player.apply {
            addListener(view as IPlayer.IListener<MediaItem, Model>)
        }
        (view as IExoPlayerViewListener).onAttachPlayer(config as IPlayerViewConfig<MediaItem, IExoPlayerMode>)
    }

    /**
     * The view is told first while it is still registered, and only then removed from the player.
     */
    override fun onViewDetachedFromWindow(v: View) {
        (view as IExoPlayerViewListener).onDetachedPlayer(config as IPlayerViewConfig<MediaItem, IExoPlayerMode>)
        config.player.apply {
            removeListener(view as? IPlayer.IListener<MediaItem, Model>)
        }
    }
}
