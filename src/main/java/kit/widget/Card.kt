/*
 * Opens MaterialCardView for subclassing under the kit's own name, forwarding the three standard
 * view constructors and adding nothing else.
 */
package kit.widget

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.card.MaterialCardView

open class Card : MaterialCardView {

    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
}
