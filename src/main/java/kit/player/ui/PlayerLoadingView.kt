/*
 * Shows an indeterminate circular spinner only while the attached player is buffering. Its look is
 * set once in init, and the player view listener callbacks drive it from then on. Attaching
 * replays the player's current model state, and each later state change recomputes visibility.
 */
package kit.player.ui

import android.content.Context
import android.util.AttributeSet
import androidx.core.view.isInvisible
import androidx.media3.common.MediaItem
import kit.ext.dp
import kit.ext.isBuffering
import kit.player.IPlayer
import kit.player.impl.exoplayer.IExoPlayerMode
import kit.player.ui.config.IExoPlayerViewListener
import kit.player.ui.config.IPlayerViewConfig
import kit.widget.Progress

class PlayerLoadingView : Progress, IExoPlayerViewListener {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr)

    init {
        isIndeterminate = true // 设置进度条为不确定模式
        trackThickness = dp(2) // 设置进度条宽度
        trackCornerRadius = dp(2) // 设置进度条圆角
        indicatorSize = dp(24) // 设置圆圈直径
    }

    override fun onAttachPlayer(config: IPlayerViewConfig<MediaItem, IExoPlayerMode>) {
        super.onAttachPlayer(config)
        // Follows the player's state from the moment it is attached, not only from its next change.
        onModelState(config.player, config.player.currentModelState)
    }

    override fun onModelState(
        player: IPlayer<MediaItem, IExoPlayerMode>,
        state: IPlayer.ModelState
    ) {
        super.onModelState(player, state)
        // isInvisible keeps the view's layout space, so hiding the spinner does not shift nearby
        // views; visibility is read from the player itself, whatever state is passed in.
        isInvisible = !player.isBuffering()
    }
}
