package kit.player.ui

import android.content.Context
import android.util.AttributeSet

/**
 * The top control bar; it slides up out of view as the controls hide.
 */
open class PlayerTopBar : PlayerBar {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override val barDirection: BarDirection get() = BarDirection.Top
}
