package kit.player.impl.exoplayer

import androidx.media3.common.MediaItem
import kit.player.IPlayer
import kotlinx.coroutines.CoroutineScope

/**
 * Player 的行为模式
 */
interface IExoPlayerMode : IPlayer.IModel<MediaItem> {
    // The media id is used as the URI by default
    override suspend fun getMedia(
        scope: CoroutineScope,
        player: IPlayer<MediaItem, *>,
        mediaId: String,
    ): MediaItem {
        // So mediaId must be a loadable URI string; modes whose ids are not URIs override this.
        return MediaItem.Builder()
            .setMediaId(mediaId)
            .setUri(mediaId)
            .build()
    }
}
