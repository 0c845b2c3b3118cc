/*
 * Turns an Android gravity int into a vertical side, and null, center or fill gravity give Center.
 */
package kit.ext

import android.view.Gravity

sealed interface GravityVertical {
    data object Top : GravityVertical
    data object Center : GravityVertical
    data object Bottom : GravityVertical

    companion object {
        operator fun invoke(gravity: Int?): GravityVertical {
            if (gravity == null) return Center

            // Only the vertical bits are compared, so TOP or RIGHT still gives Top.
            return when (gravity and Gravity.VERTICAL_GRAVITY_MASK) {
                Gravity.TOP -> Top
                Gravity.BOTTOM -> Bottom
                else -> Center
            }
        }
    }
}
