/*
 * Tests drag-to-dismiss in the tips list dialog and in SlideDialogFragment under Robolectric. Each
 * test builds a fresh host fragment in a new activity and shows the dialog as its child. It then
 * either sends a real touch gesture through drag, or calls NestedConsumed's nested-scroll
 * callbacks directly to act like a list scrolling past its edge. shown reads the host's child
 * fragments, so null means the dialog was removed.
 */
package kit.dialog

import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import kit.KitInit
import kit.databinding.DialogFragmentTipsListBinding
import kit.drag
import kit.ext.showDialogFragment
import kit.widget.NestedConsumed
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TipsListDialogFragmentTest {

    private val looper get() = shadowOf(Looper.getMainLooper())
    private lateinit var host: Fragment

    /**
     * A slide dialog whose direction can be set on each instance before it is shown.
     */
    class Side : SlideDialogFragment<DialogFragmentTipsListBinding>() {
        var direction: SlideDirection = SlideDirection.Start
        override val slideDirection get() = direction
    }

    private fun newHost() {
        KitInit().create(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        host = Fragment()
        activity.supportFragmentManager.beginTransaction().add(host, "host").commitNow()
    }

    private fun showPicker(): TipsListDialogFragment {
        newHost()
        TipsListDialogFragment.show(host, "Pick", 1, listOf("a", "b", "c")) { }
        looper.idle()
        // single() also asserts that the picker is the host's only child.
        return host.childFragmentManager.fragments.single() as TipsListDialogFragment
    }

    private val shown get() = host.childFragmentManager.fragments.singleOrNull()

    /** Drags down from the top of the list, in the coordinates of the dialog's root view. */
    private fun TipsListDialogFragment.dragList(distance: Float, steps: Int, stepMs: Long) {
        val root = requireView()
        val list = mBinding.list
        val rootAt = IntArray(2).also { root.getLocationInWindow(it) }
        val listAt = IntArray(2).also { list.getLocationInWindow(it) }
        // Starts 10 px below the top of the list, turned from window coordinates into root
        // coordinates by subtracting the root's window offset.
        val y = (listAt[1] - rootAt[1] + 10).toFloat()
        root.drag(root.width / 2f, y, y + distance, steps, stepMs)
    }

    @Test
    fun dragPastThirtyPercentDismisses() {
        val dialog = showPicker()
        // With 200 ms steps the release has no fling, so only the 200 px distance decides the
        // dismissal.
        dialog.dragList(200f, 10, 200)
        looper.idle()
        assertNull(shown)
    }

    @Test
    fun shortDragSpringsBackButFastFlingDismisses() {
        val dialog = showPicker()
        val decor: View = dialog.requireDialog().window!!.decorView
        dialog.dragList(40f, 4, 200)
        // 400 ms lets the spring-back run before the translation is checked.
        looper.idleFor(Duration.ofMillis(400))
        assertSame(dialog, shown)
        assertEquals(0f, decor.translationY, 0f)

        // Three 5 ms steps make a short but fast gesture, so the fling alone dismisses.
        dialog.dragList(60f, 3, 5)
        looper.idle()
        assertNull(shown)
    }

    @Test
    fun sideDialogDraggedBackTowardItsEdgeDismisses() {
        val touch = ViewCompat.TYPE_TOUCH
        val horizontal = ViewCompat.SCROLL_AXIS_HORIZONTAL
        for (direction in listOf(SlideDialogFragment.SlideDirection.Start, SlideDialogFragment.SlideDirection.End)) {
            newHost()
            // newInstanceBlock builds the instance, so its direction is set before it is shown.
            host.showDialogFragment<Side>(newInstanceBlock = { Side().also { it.direction = direction } })
            looper.idle()
            val dialog = shown as Side
            val layout = dialog.requireView() as NestedConsumed
            val child = layout.getChildAt(0)
            // The list's leftover pulls the dialog back toward the edge it came in from, by half.
            val width = dialog.requireDialog().window!!.decorView.width
            layout.onStartNestedScroll(child, child, horizontal, touch)
            layout.onNestedScrollAccepted(child, child, horizontal, touch)
            // The unconsumed horizontal scroll is a full window width toward the dialog's own
            // edge: positive for Start, negative for End.
            layout.onNestedScroll(child, 0, 0, if (direction == SlideDialogFragment.SlideDirection.Start) width else -width, 0, touch, IntArray(2))
            layout.onStopNestedScroll(child, touch)
            // Idling runs the dismissal started when the nested scroll stops.
            looper.idle()
            assertNull(shown)
        }
    }

    @Test
    fun nonCancelableDialogStaysOnBack() {
        newHost()
        // Made non-cancelable before it is shown.
        host.showDialogFragment<Side>(newInstanceBlock = { Side().also { it.isCancelable = false } })
        looper.idle()
        val dialog = shown as Side
        // A back press on the dialog must leave it in place.
        dialog.requireDialog().onBackPressed()
        looper.idle()
        assertSame(dialog, shown)
    }
}
