/*
 * Converts dp or sp to pixels and returns the same numeric type that was passed in. Int and Long
 * are rounded to the nearest pixel, and Double passes through Float.
 */
package kit.ext

import android.util.DisplayMetrics
import androidx.core.util.TypedValueCompat
import kotlin.math.roundToInt
import kotlin.math.roundToLong

/**
 * With density 2.625, dp(3) gives 7.875, which rounds to 8. Short or Byte input throws
 * IllegalArgumentException.
 */
@Suppress("UNCHECKED_CAST")
fun <Type: Number> DisplayMetrics.dp(dp: Type): Type =
    when (dp) {
        is Long -> TypedValueCompat.dpToPx(dp.toFloat(), this@dp).roundToLong()
        is Int -> TypedValueCompat.dpToPx(dp.toFloat(), this@dp).roundToInt()
        is Double -> TypedValueCompat.dpToPx(dp.toFloat(), this@dp).toDouble()
        is Float -> TypedValueCompat.dpToPx(dp.toFloat(), this@dp)
        else -> throw IllegalArgumentException("dp support [Long,Int,Double,Float], but $dp is ${dp::class.java}")
    } as Type

/**
 * Same as dp, but it uses the scaled density, so the result follows the font scale.
 */
@Suppress("UNCHECKED_CAST")
fun <Type: Number> DisplayMetrics.sp(dp: Type): Type =
    when (dp) {
        is Long -> TypedValueCompat.spToPx(dp.toFloat(), this@sp).roundToLong()
        is Int -> TypedValueCompat.spToPx(dp.toFloat(), this@sp).roundToInt()
        is Double -> TypedValueCompat.spToPx(dp.toFloat(), this@sp).toDouble()
        is Float -> TypedValueCompat.spToPx(dp.toFloat(), this@sp)
        else -> throw IllegalArgumentException("dp support [Long,Int,Double,Float], but $dp is ${dp::class.java}")
    } as Type
