/*
 * Converts dp and sp using the resources' display metrics, keeping the number type.
 */
package kit.ext

import android.content.res.Resources

fun <Type : Number> Resources.dp(dp: Type): Type {
    return displayMetrics.dp(dp)
}

fun <Type : Number> Resources.sp(sp: Type): Type {
    return displayMetrics.sp(sp)
}
