/*
 * Paint and Canvas helpers that measure text and place it centered or aligned inside a box. The
 * Paint extensions take width from measureText, and height and baseline offset from font metrics.
 * drawMultipleLinesText splits the text on newlines, stacks the lines at that height and positions
 * the block by gravity.
 */
package kit.ext

import android.annotation.SuppressLint
import android.graphics.Canvas
import android.graphics.Paint
import android.view.Gravity

/**
 * Returns the left x that centers the text: for a total of 100 and text 40 wide, (100 - 40) / 2 =
 * 30.
 */
fun Paint.getTextCenterX(totalX: Float, text: String): Float =
    (totalX - getDrawTextWith(text)) / 2

fun Paint.getTextCenterY(totalY: Float): Float =
    totalY / 2 + getDrawTextOff()

//字体绘制的起始y坐标，每行文字的y坐标求解始终从0开始
fun Paint.getDrawTextOff(): Float =
    (fontMetrics.bottom - fontMetrics.top) / 2 - fontMetrics.bottom

fun Paint.getDrawTextWith(text: String?): Float {
    if (text == null) {
        return 0f
    }
    return measureText(text, 0, text.length)
}

fun Paint.getDrawTextHeight(
    includeFontPadding: Boolean = true
): Float {
    val fontMetric = fontMetrics
    return if (includeFontPadding) {
        fontMetric.bottom - fontMetric.top
    } else {
        fontMetric.descent - fontMetric.ascent
    }
}

@SuppressLint("RtlHardcoded")
fun Canvas.drawMultipleLinesText(
    paint: Paint,
    text: String?,
    left: Int,
    top: Int,
    right: Int,
    bottom: Int,
    gravity: Int = Gravity.CENTER
) {
    val tempText = text ?: return
    val textList = tempText.split("\n")
    val count = textList.count()
    val textHeight = paint.getDrawTextHeight()
    val height = (bottom - top)
    val width = (right - left)
    // This is the top gap that centers all lines; with height 100, line height 20 and 3 lines,
    // offSetY = 50 - 30 = 20.
    val offSetY = height / 2f - textHeight * count / 2
    val verticalGravity = GravityVertical(gravity)
    val horizontalGravity = GravityHorizontal(gravity)
    val topOff = when (verticalGravity) {
        GravityVertical.Top -> top.toFloat()
        // Bottom gravity uses twice the centering gap, so the last line of the block ends at
        // bottom.
        GravityVertical.Bottom -> 2 * offSetY + top
        else -> offSetY + top
    }
    textList.forEachIndexed { index, s ->
        //textWidth可能大于height,或width,顶点绘制offset大于0
        val offSetX = (width - paint.getDrawTextWith(s)) / 2
        val x = when (horizontalGravity) {
            GravityHorizontal.Start -> left.toFloat()
            GravityHorizontal.End -> 2 * offSetX + left
            else -> offSetX + left
        }
        /**
         * y,从中心开始画文字,[paint.getDrawTextOff()],绘制的起始点y坐标,
         *
         */
        val y = topOff + index * textHeight + paint.getDrawTextOff() + (textHeight / 2f)
        drawText(s, x, y, paint)
    }
}
