package kit.dialog

import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import kit.KitInit
import kit.drag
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

    private fun showPicker(): TipsListDialogFragment {
        KitInit().create(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        host = Fragment()
        activity.supportFragmentManager.beginTransaction().add(host, "host").commitNow()
        TipsListDialogFragment.show(host, "Pick", 1, listOf("a", "b", "c")) { }
        looper.idle()
        return host.childFragmentManager.fragments.single() as TipsListDialogFragment
    }

    private val shown get() = host.childFragmentManager.fragments.singleOrNull()

    /** Drags down from the top of the list, in the coordinates of the dialog's root view. */
    private fun TipsListDialogFragment.dragList(distance: Float, steps: Int, stepMs: Long) {
        val root = requireView()
        val list = mBinding.list
        val rootAt = IntArray(2).also { root.getLocationInWindow(it) }
        val listAt = IntArray(2).also { list.getLocationInWindow(it) }
        val y = (listAt[1] - rootAt[1] + 10).toFloat()
        root.drag(root.width / 2f, y, y + distance, steps, stepMs)
    }

    @Test
    fun dragPastThirtyPercentDismisses() {
        val dialog = showPicker()
        dialog.dragList(200f, 10, 200)
        looper.idle()
        assertNull(shown)
    }

    @Test
    fun shortDragSpringsBackButFastFlingDismisses() {
        val dialog = showPicker()
        val decor: View = dialog.requireDialog().window!!.decorView
        dialog.dragList(40f, 4, 200)
        looper.idleFor(Duration.ofMillis(400))
        assertSame(dialog, shown)
        assertEquals(0f, decor.translationY, 0f)

        dialog.dragList(60f, 3, 5)
        looper.idle()
        assertNull(shown)
    }
}
