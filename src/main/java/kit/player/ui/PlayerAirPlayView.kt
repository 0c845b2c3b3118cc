/*
 * An Image that also implements IExoPlayerViewListener and adds no behaviour of its own; its three
 * constructors pass straight through to Image.
 */
package kit.player.ui

import android.content.Context
import android.util.AttributeSet
import kit.player.ui.config.IExoPlayerViewListener
import kit.widget.Image

open class PlayerAirPlayView : Image, IExoPlayerViewListener {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)
}
