/*
 * A Material text input field that, whichever constructor is used, falls back to the editTextStyle
 * theme attribute and then applies obtainStyledBackground to the given attributes.
 */
package kit.widget

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.R
import com.google.android.material.textfield.TextInputEditText
import kit.ext.obtainStyledBackground

open class Edit : TextInputEditText {
    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, R.attr.editTextStyle)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        obtainStyledBackground(attrs)
    }
}
