/*
 * Number and time helpers: epoch milliseconds become date text or an hours-minutes-seconds string,
 * decimal text is rounded and trimmed to a digit budget, byte counts become unit strings, and
 * offsets are clamped to a range. toByteFormat passes each scaled quotient through numberScale,
 * and limitOffsetByZero picks a range around zero, then delegates the clamping to limitOffset.
 */
package kit.ext

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * 一小时的毫秒数
 */
const val ONE_HOUR_OF_MILLISECOND = 3600000L

/**
 * 将[Long]格式为时间字符串
 *
 * @param pattern 默认值yyyy-MM-dd HH:mm
 * @param local 默认值Locale.getDefault()
 */
inline fun Long.toDateFormat(
    pattern: String = "yyyy-MM-dd HH:mm",
    local: Locale = Locale.getDefault(),
    block: (SimpleDateFormat) -> SimpleDateFormat = { it }
): String {
    // block may adjust the new formatter, for example to set a time zone, before the Long is
    // formatted as epoch milliseconds.
    return block(SimpleDateFormat(pattern, local)).format(this)
}

/**
 *
 * 数值的精确处理
 *
 * @param newScale 小数点后面的数字数量
 * @param minNumberCount 包含整数部分，最少要保留多少个数字，小数点本身不算，例如3.12，minNumberCount传3的时候,这个数字就是3.1
 * @param roundingMode 舍入模式
 * @return 返回格式化后数字字符串，异常情况下返回原字符串
 */
fun String.numberScale(
    newScale: Int,
    minNumberCount: Int,
    roundingMode: RoundingMode = RoundingMode.HALF_EVEN
): String {
    return try {
        // Text that is not a number throws here, and the catch returns the input unchanged.
        val value: BigDecimal = BigDecimal(this).setScale(newScale, roundingMode)
        val newValue: String = if (newScale == 0) {
            value.toInt().toString()
        } else {
            value.toString()
        }

        // The integer part's length counts against minNumberCount, a minus sign included:
        // "123.456" at scale 2 becomes "123.46", which leaves room for no fraction digits, so
        // "123" is returned.
        val finalValue = if (minNumberCount > 0 && newValue.contains(".")) {
            val array = newValue.split(".")
            val intValue = array.first()

            val needFloatCount = (minNumberCount - intValue.length)
            //先算出小数部分，例如：长度不足1，就要返回空字符串
            val floatValue = if (needFloatCount < array.last().length) {
                // Math.max keeps the count from going negative when the integer part is longer
                // than minNumberCount.
                array.last().substring(0, Math.max(0, needFloatCount))
            } else {
                array.last()
            }
            if (floatValue.isNotBlank()) {
                "$intValue.$floatValue"
            } else {
                intValue
            }
        } else {
            newValue
        }
        finalValue
    } catch (e: Throwable) {
        e.printStackTrace()
        this
    }
}

/**
 * 将[Long]格式化为文件字节大小，例如1024转成1k
 *
 * @param byteUnit 文件字节的单位
 * @param kbUnit 文件kb的单位
 * @param mbUnit 文件mb的单位
 * @param gbUnit 文件gb的单位
 * @param scale 小数点后面保留的数字数量
 * @param minNumberCount 包含整数部分，最少要保留多少个数字，小数点本身不算，例如3.12，minNumberCount传3的时候,这个数字就是3.1
 */
fun Long.toByteFormat(
    byteUnit: String = " B",
    kbUnit: String = " KB",
    mbUnit: String = " M",
    gbUnit: String = " G",
    scale: Int = 2,
    minNumberCount: Int = 3
): String {
    val size = this.toDouble()
    return when {
        // Each unit step divides by 1024, so 1536 gives 1.5, which is scaled to "1.50 KB".
        size < 1024 -> this.toString() + byteUnit
        size < 1024 * 1024 -> (size / 1024).toString().numberScale(scale, minNumberCount) + kbUnit
        size < 1024 * 1024 * 1024 -> (size / 1024 / 1024).toString()
            .numberScale(scale, minNumberCount) + mbUnit
        else -> (size / 1024 / 1024 / 1024).toString()
            .numberScale(scale, minNumberCount) + gbUnit
    }
}

/**
 * [毫秒]转成[时分秒]
 *
 * @param isNeedHour 是否需要显示小时
 * @param splitStrHM 小时和分钟的分隔符
 * @param splitStrMS 分钟和秒的分隔符
 * @param autoAppendZero 是否自动补零，例如3秒是否显示成03
 * @param needSecond 是否需要显示秒
 */
fun Long.toHMSFormat(
    isNeedHour: Boolean = this >= ONE_HOUR_OF_MILLISECOND,
    splitStrHM: String = ":",
    splitStrMS: String = ":",
    autoAppendZero: Boolean = true,
    needSecond: Boolean = true
): String {
    // Milliseconds are truncated to whole seconds: 3,725,000 ms gives 3725 s, which splits into 1
    // h, 2 min and 5 s and prints as "01:02:05". A negative total leaves all parts at 0.
    var totalTime = (this / 1000).toInt()
    var hour = 0
    var minute = 0
    var second = 0

    if (3600 <= totalTime) {
        hour = totalTime / 3600
        totalTime -= 3600 * hour
    }
    if (60 <= totalTime) {
        minute = totalTime / 60
        totalTime -= 60 * minute
    }
    if (0 <= totalTime) {
        second = totalTime
    }
    val sb = StringBuilder()
    // Hidden hours are not folded into the minutes, so the minutes show only the remainder within
    // the hour.
    if (isNeedHour) {
        if (hour < 10 && autoAppendZero) {
            sb.append("0").append(hour)
        } else {
            sb.append(hour)
        }
        sb.append(splitStrHM)
    }
    if (minute < 10 && autoAppendZero) {
        sb.append("0").append(minute)
    } else {
        sb.append(minute)
    }
    if (needSecond) {
        sb.append(splitStrMS)
        if (second < 10 && autoAppendZero) {
            sb.append("0").append(second)
        } else {
            sb.append(second)
        }
    }
    return sb.toString()
}

/**
 * 描述：将[秒]转成[时][分][秒]
 *
 */
fun Int?.secondToHMS(): Triple<Int, Int, Int> {
    // Null yields all zeros, and 3725 seconds gives (1, 2, 5).
    this ?: return Triple(0, 0, 0)
    var totalTime = this
    var hour = 0
    var minute = 0
    var second = 0

    if (3600 <= totalTime) {
        hour = totalTime / 3600
        totalTime -= 3600 * hour
    }
    if (60 <= totalTime) {
        minute = totalTime / 60
        totalTime -= 60 * minute
    }
    if (0 <= totalTime) {
        second = totalTime
    }
    return Triple(hour, minute, second)
}

/**
 * 限制偏移量，防止超过最大值和最小值
 *
 * @param max 最大值
 * @param min 最小值
 * @param current 当前值，由于不是采用赋值回调，所以不增加最大值和最小值的变化，只根据当前变化
 */
fun Int.limitOffset(max: Int, min: Int, current: Int): Int {
    if (this == 0) return 0
    val newCurrent = current + this
    // The receiver is the offset, shrunk so that current plus offset stays within min and max: max
    // 100, current 90 and offset 20 gives 10.
    return when {
        newCurrent > max -> {
            max - current
        }
        newCurrent < min -> {
            min - current
        }
        else -> {
            this
        }
    }
}

/**
 * 根据偏移量，已经最大值，自动计算出最小值，防止超过最大值或超过0
 *
 * @param max 最大值，如果最大值是小于等于0的值，会自动当成没有最大值，就是可以一直正向偏移
 * @param current 当前值，由于不是采用赋值回调，所以不增加最大值和最小值的变化，只根据当前变化
 *
 */
fun Int.limitOffsetByZero(max: Int, current: Int): Int {
    val offSet = this
    if (offSet == 0) return 0
    // A max of zero or less means there is no bound.
    if (max <= 0) {
        // -10 ~ 10
        return offSet
    }
    // The sign of current picks the range, 0 to max or -max to 0, and at zero the offset's sign
    // decides. With max 50, current 30 and offset -40, the result is -30, which stops at zero.
    return if (current == 0) {
        if (offSet > 0) {
            //从0-50，滑动50返回 50，然后再向正向滑动20，就返回0
            offSet.limitOffset(max, 0, current)
        } else {
            offSet.limitOffset(0, -max, current)
        }
    } else if (current > 0) {
        offSet.limitOffset(max, 0, current)
    } else {
        offSet.limitOffset(0, -max, current)
    }
}
