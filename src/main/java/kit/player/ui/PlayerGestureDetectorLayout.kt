package kit.player.ui

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.media3.common.MediaItem
import kit.player.impl.exoplayer.IExoPlayerMode
import kit.player.ui.config.IExoPlayerViewListener
import kit.player.ui.config.IPlayerViewConfig
import kit.widget.Constraint

/**
 * Root of layout_player_root. Touches that no child takes go to a [PlayerGestureDetectorImpl]
 * made for the attached player: tap shows or hides the controls, double tap plays or pauses,
 * vertical swipes set brightness (left half) or volume (right half), a horizontal swipe seeks and
 * a long press plays fast.
 */
open class PlayerGestureDetectorLayout : Constraint, IExoPlayerViewListener {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Null while no player is attached; touches then pass through as usual.
     */
    private var gestureDetector: PlayerGestureDetectorImpl? = null

    override fun onAttachPlayer(config: IPlayerViewConfig<MediaItem, IExoPlayerMode>) {
        super.onAttachPlayer(config)
        gestureDetector = PlayerGestureDetectorImpl(this, config)
    }

    override fun onDetachedPlayer(config: IPlayerViewConfig<MediaItem, IExoPlayerMode>) {
        super.onDetachedPlayer(config)
        gestureDetector = null
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        val detector = gestureDetector ?: return super.onTouchEvent(event)
        // Taking the down event keeps the rest of the gesture coming here.
        return detector.onTouchEvent(event) || super.onTouchEvent(event)
    }
}
