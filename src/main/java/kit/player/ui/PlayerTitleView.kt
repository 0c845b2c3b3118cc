/*
 * Shows the current player model's title as text, asking each new model for its title with the
 * given scope and player whenever the model changes.
 */
package kit.player.ui

import android.content.Context
import android.util.AttributeSet

import androidx.media3.common.MediaItem

import kit.player.IPlayer
import kit.player.impl.exoplayer.IExoPlayerMode
import kit.player.ui.config.IExoPlayerViewListener
import kit.widget.Text

import kotlinx.coroutines.CoroutineScope

open class PlayerTitleView : Text, IExoPlayerViewListener {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override suspend fun onModelChange(
        scope: CoroutineScope,
        player: IPlayer<MediaItem, IExoPlayerMode>,
        oldModel: IExoPlayerMode?,
        newModel: IExoPlayerMode
    ) {
        // The inherited handling runs first, so the old title stays until the new model's title
        // has been fetched.
        super.onModelChange(scope, player, oldModel, newModel)
        text = newModel.getTitle(scope, player)
    }
}
