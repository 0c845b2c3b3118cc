/*
 * Shows the time through the platform TextClock, adding only the standard view constructors.
 */
package kit.player.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.TextClock

/**
 * 播放器时间显示
 */
open class PlayerTimeView : TextClock {
    constructor(context: Context?) : super(context) {}

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {}

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
    }
}
