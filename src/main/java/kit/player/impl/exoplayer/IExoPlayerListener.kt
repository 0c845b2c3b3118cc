/*
 * Specializes the generic player listener to MediaItem media and an ExoPlayer mode.
 */
package kit.player.impl.exoplayer

import androidx.media3.common.MediaItem
import kit.player.IPlayer

interface IExoPlayerListener<Model : IExoPlayerMode> : IPlayer.IListener<MediaItem, Model>
