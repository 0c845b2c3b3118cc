/*
 * Turns an Android gravity int into a horizontal side, and null gives Center.
 */
package kit.ext

import android.annotation.SuppressLint
import android.view.Gravity

sealed interface GravityHorizontal {
    data object Start : GravityHorizontal
    data object Center : GravityHorizontal
    data object End : GravityHorizontal

    companion object {
        @SuppressLint("RtlHardcoded")
        operator fun invoke(gravity: Int?): GravityHorizontal {
            if (gravity == null) return Center

            // The mask drops the relative-direction bits, so Gravity.START becomes LEFT and maps
            // to Start, while CENTER_HORIZONTAL or FILL_HORIZONTAL give Center.
            return when (gravity and Gravity.HORIZONTAL_GRAVITY_MASK) {
                Gravity.LEFT -> Start
                Gravity.RIGHT -> End
                else -> Center
            }
        }
    }
}
