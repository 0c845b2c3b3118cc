/*
 * Checks that setTextSpans joins TextSpan segments into one Spanned text and attaches exactly one
 * span per styled effect, each covering a single character. The color and size must sit on "b" at
 * index 1, the click on "c" at index 2, and an image span stands in for the width spacer at index
 * 3.
 */
package kit.ext

import android.graphics.Color
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.AbsoluteSizeSpan
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.ImageSpan
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TextSpanTest {

    @Test
    fun setTextSpansJoinsStyledSegments() {
        val tv = TextView(RuntimeEnvironment.getApplication())
        var clicked = false
        tv.setTextSpans(
            TextSpan("a"),
            TextSpan("b", textColor = Color.RED, textSize = 20),
            TextSpan(null),
            TextSpan("c", textClickListener = { clicked = true }),
            TextSpan("gap", widthSpace = 10),
        )
        val text = tv.text as Spanned
        // A null segment is skipped; a spacer stands as one character.
        assertEquals("abc0", text.toString())
        // single() fails if a span type appears more than once, and each span must cover exactly
        // one character.
        fun <T> span(type: Class<T>) = text.getSpans(0, text.length, type).single()
            .also { assertTrue(text.getSpanEnd(it) - text.getSpanStart(it) == 1) }
        val color = span(ForegroundColorSpan::class.java)
        assertEquals(1, text.getSpanStart(color))
        assertEquals(Color.RED, color.foregroundColor)
        val size = span(AbsoluteSizeSpan::class.java)
        assertEquals(1, text.getSpanStart(size))
        assertEquals(20, size.size)
        val click = span(ClickableSpan::class.java)
        assertEquals(2, text.getSpanStart(click))
        click.onClick(tv)
        assertTrue(clicked)
        // A click listener also installs LinkMovementMethod so that taps reach the span.
        assertTrue(tv.movementMethod is LinkMovementMethod)
        val gap = span(ImageSpan::class.java)
        assertEquals(3, text.getSpanStart(gap))
        // widthSpace sets the width of the image span's drawable bounds.
        assertEquals(10, gap.drawable.bounds.width())
    }
}
