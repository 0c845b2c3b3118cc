/*
 * Builds styled text for a TextView from TextSpan pieces, and adds helpers for compound icons and
 * for reading one laid-out line. setTextSpans turns each piece into its own SpannableStringBuilder
 * whose spans cover the whole piece, then appends it to one builder that becomes the view's text.
 * A piece with a drawable becomes a one-character image span, and a piece with width or height
 * space becomes a sized empty placeholder. Any other piece gets link, click, colour, size,
 * alignment and style spans, and link or click pieces switch the view to LinkMovementMethod so
 * taps reach them.
 */
package kit.ext

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.AbsoluteSizeSpan
import android.text.style.BackgroundColorSpan
import android.text.style.CharacterStyle
import android.text.style.ClickableSpan
import android.text.style.DynamicDrawableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.ImageSpan
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import android.text.style.URLSpan
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import kit.ext.TextSpan.Aligned
import kit.ext.TextSpan.CenterImage
import kit.ext.TextSpan.GravityText
import kit.ext.TextSpan.TextHeight

/**
 * 1.新增可点击链接/文字:
 * url = "http://www.baidu.com" to ,textClickListener = {}
 * 2.文字+图标 详见TextSpan.kt
 * 3.自定义文字高度:
 *   textSizeLineHeight = 100,gravity = Gravity.BOTTOM/TOP/CENTER
 * 4.对齐/佔位符:
 *   widthSpace=100,heightSpace=100
 **/
inline fun TextView.setTextSpans(vararg spans: TextSpan) = setTextSpans(spans.asList())

/**将多个TextSpan拼接后显示,支持链接_点击_对齐_样式
*/
fun TextView.setTextSpans(spans: List<TextSpan>?) {
    // A null or empty list clears the text rather than keeping the old value.
    if (spans.isNullOrEmpty()) {
        this.text = null
        return
    }
    val ssb = SpannableStringBuilder()
    spans.forEach { textSpan ->
        if (textSpan.text == null) {
            return@forEach
        }
        val sbText = SpannableStringBuilder(textSpan.text)
        var imageDrawable = textSpan.drawable
        // A drawable wins over every other setting of the piece. It is drawn at its intrinsic size
        // because ImageSpan sizes itself from the drawable bounds, and the loop moves on without
        // applying colour or style.
        imageDrawable?.apply {
            imageDrawable.setBounds(0, 0, intrinsicWidth, intrinsicHeight)
            var span =
                when (GravityVertical(textSpan.gravity)) {//图片为默认居中，再次设定对齐方式边框距离为0
                    GravityVertical.Top ->
                        ImageSpan(imageDrawable, DynamicDrawableSpan.ALIGN_BASELINE)
                    GravityVertical.Bottom ->
                        ImageSpan(imageDrawable, DynamicDrawableSpan.ALIGN_BOTTOM)
                    else ->
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                            // Below Q, CenterImage is used instead, because ALIGN_CENTER exists
                            // only from Q.
                            ImageSpan(imageDrawable, DynamicDrawableSpan.ALIGN_CENTER)
                        else {
                            CenterImage(imageDrawable)
                        }
                }
            // The image replaces a single placeholder character. The piece's text is overwritten
            // so the helper setSpan covers exactly that one character, and this also changes the
            // caller's TextSpan.
            textSpan.text = "0"
            sbText.clear()
            sbText.append(textSpan.text)
            sbText.setSpan(span, textSpan)
            ssb.append(sbText)
            return@forEach
        }
        val width = textSpan.widthSpace
        val height = textSpan.heightSpace
        // Spacing alone, e.g. widthSpace = 100 and heightSpace null, gives a ColorDrawable bounded
        // 100 x 0 pixels, reserving horizontal room in the line.
        if (width != null || height != null) {
            imageDrawable = ColorDrawable()
            imageDrawable.setBounds(0, 0, width ?: 0, height ?: 0)
            textSpan.text = "0"
            sbText.clear()
            sbText.append(textSpan.text)
            sbText.setSpan(ImageSpan(imageDrawable), textSpan)
            ssb.append(sbText)
        } else {
            (textSpan.url)?.run {
                // Only a non-null first element makes a link; the URLSpan opens it and then calls
                // the second element's listener, if any.
                first?.let { link ->
                    movementMethod = LinkMovementMethod.getInstance()
                    sbText.setSpan(
                        object : URLSpan(link) {//跳转网址,点击第一个参数，再点击第二个监听
                            override fun onClick(widget: View) {
                                super.onClick(widget)
                                textSpan.url?.second?.onClick(widget)
                            }
                        },
                        textSpan
                    )
                }
            }
            // A click listener and a plain text colour are alternatives. With a listener, the
            // colour is applied inside the ClickableSpan and prefers underlineColor, since
            // ClickableSpan otherwise paints the link colour with an underline.
            if (textSpan.textClickListener != null) {
                textSpan.textClickListener?.let { click ->
                    movementMethod = LinkMovementMethod.getInstance()
                    sbText.setSpan(object : ClickableSpan() {
                        override fun onClick(widget: View) {
                            click(widget)
                        }

                        override fun updateDrawState(ds: TextPaint) {
                            super.updateDrawState(ds)
                            (textSpan.underlineColor ?: textSpan.textColor)?.let { ds.color = it }
                            textSpan.isUnderlineText?.let { ds.isUnderlineText = it }
                        }
                    }, textSpan)
                }
            } else {
                // Without a listener, the same colour and underline rules apply through a
                // ForegroundColorSpan.
                textSpan.textColor?.let {
                    sbText.setSpan(object : ForegroundColorSpan(it) {
                        override fun updateDrawState(textPaint: TextPaint) {
                            super.updateDrawState(textPaint)
                            (textSpan.underlineColor ?: textSpan.textColor)?.let { textPaint.color = it }
                            textSpan.isUnderlineText?.let { textPaint.isUnderlineText = it }
                        }
                    }, textSpan)
                }
            }
            // With a gravity, the size goes to Aligned after sp conversion truncated to whole
            // pixels, e.g. 36.75 becomes 36.0, and the AbsoluteSizeSpan below is skipped.
            textSpan.gravity?.run {
                sbText.setSpan(
                    Aligned(this, textSpan.textSize?.let { sp(it).toInt().toFloat() }),
                    textSpan
                )
                sbText.setSpan(GravityText(this), textSpan)
            }
            textSpan.textSize?.let {
                if (textSpan.gravity == null)
                    // The size is in dp units, since the second argument marks it as device
                    // independent.
                    sbText.setSpan(AbsoluteSizeSpan(it, true), textSpan)
            }
            textSpan.typeface?.let {
                sbText.setSpan(StyleSpan(it), textSpan)
            }
            textSpan.strikethroughSpan?.let {
                if (it) sbText.setSpan(StrikethroughSpan(), textSpan)
            }
            textSpan.backgroundColor?.let {
                sbText.setSpan(BackgroundColorSpan(it), textSpan)
            }
            // False is applied too, so a piece can turn fake bold off.
            textSpan.isBold?.let {
                sbText.setSpan(
                    object : CharacterStyle() {
                        override fun updateDrawState(paint: TextPaint?) {
                            paint?.isFakeBoldText = it
                        }
                    },
                    textSpan
                )
            }
            textSpan.textSizeLineHeight?.let {
                sbText.setSpan(TextHeight(it, textSpan.gravity), textSpan)
            }
            // Extra caller spans are added last, each over the whole piece.
            textSpan.spanWhatList?.forEach {
                sbText.setSpan(it, textSpan)
            }
            ssb.append(sbText)
        }
    }
    // Without this, tapping a link would flash the highlight colour over it.
    this.text = ssb
    this.highlightColor = Color.TRANSPARENT//去除点击高亮颜色
}

/**
 * Each span runs from 0 to the piece's length and is exclusive at both ends, so text appended
 * later does not inherit it; a piece with null text gets none. The offsets shift with the piece
 * when it is appended to the outer builder.
 */
private fun SpannableStringBuilder.setSpan(what: Any, spanBean: TextSpan) {
    val len = spanBean.text?.length ?: return
    setSpan(what, 0, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
}


//设置图标显示在textView四边
fun TextView.setIcon(
    @DrawableRes drawableRes: Int?,
    gravity: Int = Gravity.START,
    drawablePaddingDip: Int = -1
) =
    setIcon(drawableRes?.let { ContextCompat.getDrawable(context, it) }, gravity, drawablePaddingDip)

/**
 * Replaces one side's compound drawable and keeps the other three, read in left, top, right,
 * bottom order. END and RIGHT go right, TOP and BOTTOM go to their own sides, and any other value
 * goes left; a null drawable clears that side.
 */
fun TextView.setIcon(drawable: Drawable?, gravity: Int = Gravity.START, drawablePaddingDip: Int = -1) {
    drawable?.apply {
        // setCompoundDrawables needs bounds set, so the intrinsic size is used.
        setBounds(0, 0, intrinsicWidth, intrinsicHeight)
    }
    // The default of -1 leaves the current padding untouched.
    if(drawablePaddingDip>=0)
        compoundDrawablePadding = dp(drawablePaddingDip).toInt()
    when (gravity) {
        Gravity.END, Gravity.RIGHT -> setCompoundDrawables(
            compoundDrawables[0],
            compoundDrawables[1],
            drawable,
            compoundDrawables[3]
        )
        Gravity.TOP -> setCompoundDrawables(
            compoundDrawables[0],
            drawable,
            compoundDrawables[2],
            compoundDrawables[3]
        )
        Gravity.BOTTOM -> setCompoundDrawables(
            compoundDrawables[0],
            compoundDrawables[1],
            compoundDrawables[2],
            drawable
        )
        else -> setCompoundDrawables(
            drawable,
            compoundDrawables[1],
            compoundDrawables[2],
            compoundDrawables[3]
        )
    }
}


//获取指定行文本内容
fun TextView.getLineText(line: Int): String? {
    val text = this.text
    if (text.isNullOrEmpty()) return null
    if (line > lineCount) return null
    val layout = layout
    val stringBuilder = StringBuilder(text)
    return try {
        // If the view has not been laid out, layout is null and this throws, which the catch turns
        // into null. The result can include the line's trailing newline.
        val start = layout.getLineStart(line)
        val end = layout.getLineEnd(line)
        stringBuilder.subSequence(start, end).toString()
    } catch (e: Throwable) {
        e.printStackTrace()
        null
    }
}
