package kit.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * Constructors only forward to FrameLayout; this class adds no behaviour of its own.
 */
open class Frame : FrameLayout {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
}
