package kit.ext

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.text.Layout
import android.text.TextPaint
import android.text.style.AlignmentSpan
import android.text.style.ImageSpan
import android.text.style.LineHeightSpan
import android.text.style.MetricAffectingSpan
import android.view.Gravity
import android.view.View
import kotlin.math.roundToInt

/**
 * One segment of the text shown by [setTextSpans], with the styles that apply to it. Null
 * fields leave that style off.
 *
 * @param text the segment's text; a null text skips the segment
 * @param textColor text colour (ARGB)
 * @param textSize text size in dp, or in sp when [gravity] is set
 * @param gravity vertical alignment against the surrounding text (and of an image), and horizontal
 * alignment of the lines it is on
 * @param typeface a [android.graphics.Typeface] style, e.g. Typeface.ITALIC
 * @param isBold fake bold on or off
 * @param strikethroughSpan strike-through when true
 * @param backgroundColor background colour (ARGB)
 * @param underlineColor colour of a clickable or coloured segment, taking priority over textColor
 * @param isUnderlineText underline on or off, for a clickable or coloured segment
 * @param url the link to open (first) and a listener called after it (second)
 * @param textClickListener makes the segment clickable
 * @param drawable an image shown in place of the text
 * @param widthSpace width in px of a blank gap shown in place of the text
 * @param heightSpace height in px of a blank gap shown in place of the text
 * @param textSizeLineHeight height in px of the lines the segment is on, placed by [gravity]
 * @param spanWhatList further spans set over the segment
 */
class TextSpan(
    var text: CharSequence? = null,
    var textColor: Int? = null,
    var textSize: Int? = null,
    var gravity: Int? = null,
    var typeface: Int? = null,
    var isBold: Boolean? = null,
    var strikethroughSpan: Boolean? = null,
    var backgroundColor: Int? = null,
    var underlineColor: Int? = null,
    var isUnderlineText: Boolean? = null,
    var url: Pair<String?, View.OnClickListener?>? = null,
    var textClickListener: ((View) -> Unit)? = null,
    var drawable: Drawable? = null,
    var widthSpace: Int? = null,
    var heightSpace: Int? = null,
    var textSizeLineHeight: Int? = null,
    var spanWhatList: List<Any>? = null,
) {

    /**
     * Sets the text size (px, null keeps it) and shifts the baseline so the text lines up with the
     * surrounding text at its top, centre or bottom, by the vertical part of [gravity]. The shift
     * is applied when measuring too, so the line grows to hold it.
     */
    class Aligned(private val gravity: Int, private val textSize: Float?) : MetricAffectingSpan() {

        override fun updateMeasureState(textPaint: TextPaint) = align(textPaint)

        override fun updateDrawState(tp: TextPaint) = align(tp)

        private fun align(paint: TextPaint) {
            val outer = paint.fontMetrics
            textSize?.let { paint.textSize = it }
            val inner = paint.fontMetrics
            // Positive moves down. Example: outer ascent -40, inner ascent -20 gives -20 for Top.
            val shift = when (GravityVertical(gravity)) {
                GravityVertical.Top -> outer.ascent - inner.ascent
                GravityVertical.Bottom -> outer.descent - inner.descent
                GravityVertical.Center -> (outer.ascent + outer.descent - inner.ascent - inner.descent) / 2
            }
            paint.baselineShift += shift.roundToInt()
        }
    }

    /**
     * Aligns the lines the segment is on horizontally, by the horizontal part of [gravity]; with
     * no horizontal part the lines keep the normal alignment.
     */
    class GravityText(private val gravity: Int) : AlignmentSpan {

        override fun getAlignment(): Layout.Alignment {
            if (gravity and Gravity.HORIZONTAL_GRAVITY_MASK == 0) return Layout.Alignment.ALIGN_NORMAL
            return when (GravityHorizontal(gravity)) {
                GravityHorizontal.Start -> Layout.Alignment.ALIGN_NORMAL
                GravityHorizontal.Center -> Layout.Alignment.ALIGN_CENTER
                GravityHorizontal.End -> Layout.Alignment.ALIGN_OPPOSITE
            }
        }
    }

    /**
     * Makes the lines the segment is on [lineHeight] px high. The space added (or taken) goes
     * below the text for Top, above it for Bottom and half to each side otherwise.
     */
    class TextHeight(private val lineHeight: Int, private val gravity: Int?) : LineHeightSpan {

        override fun chooseHeight(text: CharSequence?, start: Int, end: Int, spanstartv: Int, lineHeight: Int, fm: Paint.FontMetricsInt) {
            val current = fm.descent - fm.ascent
            if (current <= 0) return
            val off = this.lineHeight - current
            val above = when (GravityVertical(gravity)) {
                GravityVertical.Top -> 0
                GravityVertical.Bottom -> off
                GravityVertical.Center -> off / 2
            }
            val below = off - above
            fm.ascent -= above
            fm.top -= above
            fm.descent += below
            fm.bottom += below
        }
    }

    /**
     * An image centred on the line, for devices without DynamicDrawableSpan.ALIGN_CENTER (below
     * API 29). The line grows evenly around the text centre when the image is taller.
     */
    class CenterImage(drawable: Drawable) : ImageSpan(drawable) {

        override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
            val rect = drawable.bounds
            if (fm != null) {
                val paintFm = paint.fontMetricsInt
                val centerY = (paintFm.ascent + paintFm.descent) / 2
                val half = rect.height() / 2
                fm.ascent = minOf(paintFm.ascent, centerY - half)
                fm.descent = maxOf(paintFm.descent, centerY + rect.height() - half)
                fm.top = minOf(paintFm.top, fm.ascent)
                fm.bottom = maxOf(paintFm.bottom, fm.descent)
            }
            return rect.right
        }

        override fun draw(canvas: Canvas, text: CharSequence?, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
            val b = drawable
            canvas.save()
            // Centred in the line box: top 0, bottom 60 and an image 20 high give 20.
            val transY = top + (bottom - top - b.bounds.height()) / 2f
            canvas.translate(x, transY)
            b.draw(canvas)
            canvas.restore()
        }
    }
}
