package kit.ext

import androidx.media3.exoplayer.ExoPlayer

/**
 * A customisation step applied to an ExoPlayer.Builder before it is built.
 */
abstract class ExoPlayerBuilderConfig : (ExoPlayer.Builder) -> Unit {

    // Default configuration that leaves the builder unchanged.
    companion object: ExoPlayerBuilderConfig() {
        override fun invoke(builder: ExoPlayer.Builder) {
        }
    }
}
