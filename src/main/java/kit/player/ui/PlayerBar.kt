/*
 * Fades and slides a player control bar in from one screen edge, driven by the attached player
 * config's showOrHideData, which pairs a show flag with a 0..1 progress. onAttachPlayer keeps the
 * config, hides the bar and starts observing. Each update sets alpha to the progress and offsets
 * the bar along the axis of barDirection. onDetachedPlayer stops observing and drops the config.
 */
package kit.player.ui

import android.content.Context
import android.util.AttributeSet
import androidx.media3.common.MediaItem
import kit.player.impl.exoplayer.IExoPlayerMode
import kit.player.ui.config.IExoPlayerViewListener
import kit.player.ui.config.IPlayerViewConfig
import kit.widget.Constraint

abstract class PlayerBar : Constraint, IExoPlayerViewListener {
    constructor(context: Context) : super(context) {}
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {}
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {}
    /**
     * Chooses the axis and sign of the slide offset in onAnimChange.
     */
    abstract val barDirection: BarDirection

    sealed interface BarDirection {
        data object Start : BarDirection
        data object Top : BarDirection
        data object End : BarDirection
        data object Bottom : BarDirection
    }

    private var playerConfig: IPlayerViewConfig<MediaItem, IExoPlayerMode>? = null

    override fun onAttachPlayer(config: IPlayerViewConfig<MediaItem, IExoPlayerMode>) {
        super.onAttachPlayer(config)
        this.playerConfig = config
        // Starts invisible so nothing shows before the first show event arrives.
        this.visibility = INVISIBLE
        config.showOrHideData.observeForever(::onAnimChange)
    }

    override fun onDetachedPlayer(config: IPlayerViewConfig<MediaItem, IExoPlayerMode>) {
        super.onDetachedPlayer(config)
        config.showOrHideData.removeObserver(::onAnimChange)
        this.playerConfig = null
    }

    private fun onAnimChange(showOrHide: Pair<Boolean, Float>?) {
        if (null == showOrHide) return
        // While the config's screenLockData holds true, updates are ignored and the bar keeps its
        // current alpha and offset.
        if (true == playerConfig?.screenLockData?.value) return
        val progress = showOrHide.second
        this.alpha = progress
        when (barDirection) {
            BarDirection.Bottom -> {
                val height = this.height
                // Example: height 100 and progress 0.25 give translationY 75, and progress 1 gives
                // 0. Before layout the size is 0, so only alpha changes.
                if (0 < height) this.translationY = 1F * height * (1 - progress)
            }

            BarDirection.End -> {
                val width = this.width
                if (0 < width) this.translationX = 1F * width * (1 - progress)
            }

            BarDirection.Start -> {
                val width = this.width
                // Start and Top use a negative offset so the bar hides past the left or top edge.
                if (0 < width) this.translationX = -1F * width * (1 - progress)
            }

            BarDirection.Top -> {
                val height = this.height
                if (0 < height) this.translationY = -1F * height * (1 - progress)
            }
        }
        // Only a show event sets VISIBLE. A hide event leaves visibility as it is and relies on
        // alpha 0 and the offset.
        if (showOrHide.first) this.visibility = VISIBLE
    }
}
