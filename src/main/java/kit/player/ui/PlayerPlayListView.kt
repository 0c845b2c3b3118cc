/*
 * A text button that, once a player is attached, opens a dialog listing the player's models and
 * prepares whichever one the user picks. On every model change it also relabels itself with the
 * list title plus a one-based position built from currentIndex and the model count. onAttachPlayer
 * installs the click handler and onModelChange keeps the label in sync, and both read models and
 * currentIndex from the same player.
 */
package kit.player.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import kit.R
import kit.ext.TextSpan
import kit.ext.currentIndex
import kit.ext.getString
import kit.ext.onClick
import kit.ext.setTextSpans
import kit.player.IPlayer
import kit.player.impl.exoplayer.IExoPlayerMode
import kit.player.ui.config.IPlayerViewConfig
import kit.player.ui.config.OnlyFullPlayerViewListener
import kit.player.ui.dialog.CommonPlayerDialogFragment
import kit.widget.Text
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 播放列表按钮，点击后可选择切换模型。
 */
open class PlayerPlayListView : Text, OnlyFullPlayerViewListener {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    @Suppress("unused")
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    override fun onAttachPlayer(config: IPlayerViewConfig<MediaItem, IExoPlayerMode>) {
        super.onAttachPlayer(config)
        val player = config.player
        onClick {
            // The work runs in the view tree's lifecycle scope, and the launched coroutine's scope
            // is what gets passed to getShortTitle; if no lifecycle owner is found, the click does
            // nothing.
            findViewTreeLifecycleOwner()?.lifecycleScope?.launch {
                // A model without a short title falls back to its one-based position, so index 0
                // shows as "1".
                val items = player.models.mapIndexed { index, data ->
                    data.getShortTitle(this, player) ?: (index + 1).toString()
                }
                config.showOrHide(show = true, immediately = false)
                // Here it is the clicked view, and a single section is passed holding the title,
                // the labels and the player's current index.
                CommonPlayerDialogFragment.show(
                    it, listOf(
                        Triple(
                            getString(R.string.player_play_list),
                            items,
                            player.currentIndex
                        )
                    )
                ) {
                    // The chosen entry's second value is the index of the model to prepare.
                    player.prepare(it.second)
                }
            }
        }
    }

    override suspend fun onModelChange(
        scope: CoroutineScope,
        player: IPlayer<MediaItem, IExoPlayerMode>,
        oldModel: IExoPlayerMode?,
        newModel: IExoPlayerMode
    ) {
        super.onModelChange(scope, player, oldModel, newModel)
        // For example, currentIndex 2 with 5 models formats player_play_list_index with 3 and 5.
        setTextSpans(
            TextSpan(context.getString(R.string.player_play_list)),
            TextSpan(
                context.getString(
                    R.string.player_play_list_index,
                    player.currentIndex + 1,
                    player.models.size,
                )
            )
        )
    }

    /**
     * The button itself is the view reported for this listener.
     */
    override val playerView: View get() {
        return this
    }
}
