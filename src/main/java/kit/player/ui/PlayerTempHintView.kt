/*
 * Shows the temporary hint text published through the config's tempHintData, and hides itself when
 * that text is blank. It subscribes on attach and unsubscribes on detach. While attached, it also
 * reacts to model state: a pause posts a pause hint, and play clears it.
 */
package kit.player.ui

import android.content.Context
import android.util.AttributeSet

import androidx.media3.common.MediaItem

import kit.R
import kit.ext.getString
import kit.player.IPlayer
import kit.player.impl.exoplayer.IExoPlayerMode
import kit.player.ui.config.IExoPlayerViewListener
import kit.player.ui.config.IPlayerViewConfig
import kit.widget.Text

/**
 * 临时提示
 */
open class PlayerTempHintView : Text, IExoPlayerViewListener {

    /**
     * Set only between attach and detach, so onModelState can post hints. While it is null, the
     * safe calls skip posting.
     */
    private var playerConfig: IPlayerViewConfig<MediaItem, IExoPlayerMode>? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    override fun onAttachPlayer(config: IPlayerViewConfig<MediaItem, IExoPlayerMode>) {
        super.onAttachPlayer(config)
        // The view starts hidden until a non-blank hint arrives.
        visibility = INVISIBLE
        playerConfig = config
        //注册临时提示
        config.tempHintData.observeForever(this::onTempHint)
    }

    override fun onDetachedPlayer(config: IPlayerViewConfig<MediaItem, IExoPlayerMode>) {
        super.onDetachedPlayer(config)
        config.tempHintData.removeObserver(this::onTempHint)
        playerConfig = null
    }

    override fun onModelState(
        player: IPlayer<MediaItem, IExoPlayerMode>,
        state: IPlayer.ModelState
    ) {
        super.onModelState(player, state)
        // Pause posts the pause hint through the config, which comes back to this view through the
        // tempHintData observer.
        if (state == IPlayer.ModelState.Pause) {
            playerConfig?.setTempHint(getString(R.string.player_download_pause_hint), true)
        }
        if (state == IPlayer.ModelState.Play) {
            // Play sends null, which hides the view through onTempHint.
            playerConfig?.setTempHint(null, false)
        }
    }

    //显示 临时提示
    private fun onTempHint(hintText: String?) {
        // Null, empty or whitespace-only text hides the view, but the text is still set.
        visibility = if (hintText.isNullOrBlank()) INVISIBLE else VISIBLE
        setText(hintText)
    }
}
