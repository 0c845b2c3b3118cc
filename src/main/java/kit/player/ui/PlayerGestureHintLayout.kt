package kit.player.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import kit.player.ui.config.PlayerCenterHintListener
import kit.widget.Constraint

/**
 * The centre hint container (holding [PlayerGestureHintText] and [PlayerGestureProgress]); it is
 * shown only while a swipe changes the volume, the brightness or the position.
 */
open class PlayerGestureHintLayout : Constraint, PlayerCenterHintListener {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override val playerView: View
        get() = this
}
