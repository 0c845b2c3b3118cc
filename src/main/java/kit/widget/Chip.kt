/*
 * Opens Material's Chip for subclassing as the kit's own Chip, forwarding the three standard view
 * constructors and adding nothing else.
 */
package kit.widget

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.chip.Chip as MaterialChip

open class Chip : MaterialChip {

    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

}
