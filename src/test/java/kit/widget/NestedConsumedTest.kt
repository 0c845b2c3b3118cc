package kit.widget

import android.os.Looper
import android.view.View
import androidx.core.view.ViewCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The child's side of nested scrolling is played by calling the entry points a RecyclerView calls. */
@RunWith(RobolectricTestRunner::class)
class NestedConsumedTest {

    private val ctx = RuntimeEnvironment.getApplication()
    private val touch = ViewCompat.TYPE_TOUCH
    private val vertical = ViewCompat.SCROLL_AXIS_VERTICAL

    private fun NestedConsumed.start(child: View) {
        assertTrue(onStartNestedScroll(child, child, vertical, touch))
        onNestedScrollAccepted(child, child, vertical, touch)
    }

    @Test
    fun overScrollOffsetFollowsTheDragAndSpringsBack() {
        val layout = NestedConsumed(ctx)
        val child = View(ctx).also { layout.addView(it) }
        layout.start(child)
        // The child at its top leaves 100 px of a downward pull: the layout takes it all.
        val consumed = IntArray(2)
        layout.onNestedScroll(child, 0, 0, 0, -100, touch, consumed)
        assertEquals(-100, consumed[1])
        assertEquals(100f, child.translationY, 0f)
        // Back up: the offset shrinks before the child scrolls, and stops at zero.
        val pre = IntArray(2)
        layout.onNestedPreScroll(child, 0, 30, pre, touch)
        assertEquals(30, pre[1])
        pre.fill(0)
        layout.onNestedPreScroll(child, 0, 100, pre, touch)
        assertEquals(70, pre[1])
        assertEquals(0f, child.translationY, 0f)
        // An edge turned off leaves the pull to others.
        layout.supportConsumedTop = false
        consumed.fill(0)
        layout.onNestedScroll(child, 0, 0, 0, -50, touch, consumed)
        assertEquals(0, consumed[1])
        layout.supportConsumedTop = true
        // A release springs the offset back to zero.
        layout.onNestedScroll(child, 0, 0, 0, -50, touch, IntArray(2))
        layout.onStopNestedScroll(child, touch)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertEquals(0, layout.selfConsumedY)
        assertEquals(0f, child.translationY, 0f)

        // A subclass's vertical hooks decide how much of a vertical drag is taken.
        val damped = object : NestedConsumed(ctx) {
            override fun getSelfConsumedY(lastTotal: Int, total: Int, consumed: Int) = consumed / 2
            override fun getPreSelfConsumedY(lastTotal: Int, total: Int, consumed: Int) = consumed / 2
        }
        val inner = View(ctx).also { damped.addView(it) }
        damped.start(inner)
        damped.onNestedScroll(inner, 0, 0, 0, -100, touch, IntArray(2))
        assertEquals(-50, damped.selfConsumedY)
        damped.onNestedPreScroll(inner, 0, 20, IntArray(2), touch)
        assertEquals(-40, damped.selfConsumedY)
    }

    @Test
    fun innerLayoutTakesTheScrollBeforeItsParent() {
        val outer = NestedConsumed(ctx)
        val inner = NestedConsumed(ctx).also { outer.addView(it) }
        val child = View(ctx).also { inner.addView(it) }
        inner.start(child)
        // The leftover pull goes to the inner layout first; the outer one gets none of it.
        inner.onNestedScroll(child, 0, 0, 0, -100, touch, IntArray(2))
        assertEquals(-100, inner.selfConsumedY)
        assertEquals(0, outer.selfConsumedY)
        // Scrolling back, the inner offset shrinks first; the rest passes the parent to the child.
        val pre = IntArray(2)
        inner.onNestedPreScroll(child, 0, 150, pre, touch)
        assertEquals(100, pre[1])
        assertEquals(0, inner.selfConsumedY)
        // A layout that refuses the axis hands the whole scroll to its parent.
        inner.supportConsumedTop = false
        inner.supportConsumedBottom = false
        inner.onStopNestedScroll(child, touch)
        inner.start(child)
        inner.onNestedScroll(child, 0, 0, 0, -60, touch, IntArray(2))
        assertEquals(0, inner.selfConsumedY)
        assertEquals(-60, outer.selfConsumedY)
        assertEquals(60f, inner.translationY, 0f)
    }
}
