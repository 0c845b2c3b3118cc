/*
 * Extends the player listener with MediaItem and IExoPlayerMode as its type arguments, and adds
 * two optional hooks that receive the player view config.
 */
package kit.player.ui.config

import androidx.media3.common.MediaItem
import kit.player.IPlayer
import kit.player.impl.exoplayer.IExoPlayerMode

interface IExoPlayerViewListener : IPlayer.IListener<MediaItem, IExoPlayerMode> {

    /**
     * Both hooks have empty default bodies, so implementers override only the ones they need.
     */
    fun onAttachPlayer(config: IPlayerViewConfig<MediaItem, IExoPlayerMode>) {
    }

    fun onDetachedPlayer(config: IPlayerViewConfig<MediaItem, IExoPlayerMode>) {
    }
}
