/*
 * Checks under Robolectric that the library's resources resolve and load. First, each generated
 * view binding inflates and returns a non-null root. Next, each window animation style names enter
 * and exit animations that can be loaded. Last, three format strings are filled with the same
 * arguments their callers pass and must give exact text.
 */
package kit.res

import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.viewbinding.ViewBinding
import kit.R
import kit.databinding.*
import kit.ext.toHMSFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {

    @Test
    fun everyLayoutInflatesThroughItsBinding() {
        // the player views look up their Activity; it takes the manifest's application theme, KitTheme
        val context = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // Each entry is a generated binding's inflate(inflater, parent, attachToParent) taken as a
        // function, so one loop covers every layout; a new layout is tested only once its binding
        // is added here.
        val inflaters = listOf<(LayoutInflater, ViewGroup?, Boolean) -> ViewBinding>(
            DialogFragmentCommonPlayerBinding::inflate, DialogFragmentTipsBinding::inflate,
            DialogFragmentTipsListBinding::inflate, FragmentPlayerDownloadBinding::inflate,
            FragmentPlayerHistoryBinding::inflate, HolderCommonPlayerContentBinding::inflate,
            HolderCommonPlayerContentItemBinding::inflate, HolderCommonPlayerTitleBinding::inflate,
            HolderPlayerDownloadBinding::inflate, HolderPlayerHistoryBinding::inflate,
            HolderTipsListItemBinding::inflate, LayoutPlayerRootBinding::inflate,
        )
        // bind throws on a missing id; a wrong class fails the cast
        inflaters.forEach { assertNotNull(it(LayoutInflater.from(context), FrameLayout(context), false).root) }
        // the dialogs' window animation styles name loadable enter/exit animations
        for (style in listOf(R.style.AnimScaleCenter, R.style.PopupWindowTopIn, R.style.PopupWindowBottomIn,
            R.style.PopupWindowStartIn, R.style.PopupWindowEndIn)) {
            // The returned TypedArray is indexed in the order of the int array, so index 0 is the
            // enter animation and index 1 is the exit animation.
            val a = context.obtainStyledAttributes(style,
                intArrayOf(android.R.attr.windowEnterAnimation, android.R.attr.windowExitAnimation))
            // getResourceId falls back to 0 when the style lacks the attribute, and loadAnimation
            // throws on an unknown id, so a missing animation fails here.
            for (i in 0..1) assertNotNull(AnimationUtils.loadAnimation(context, a.getResourceId(i, 0)))
            // Recycling has to come after both reads, because a recycled TypedArray can no longer
            // be read.
            a.recycle()
        }
    }

    @Test
    fun formatStringsFillAsTheirCallersDo() {
        val context = RuntimeEnvironment.getApplication()
        // 65 000 ms is 1 min 5 s and gives "01:05"; 3 725 000 ms is 1 h 2 min 5 s and gives
        // "01:02:05", so the hour field shows only when it is non-zero.
        assertEquals("01:05 / 01:02:05",
            context.getString(R.string.player_history_progress, 65_000L.toHMSFormat(), 3_725_000L.toHMSFormat()))
        // Callers pass a 0-based index plus one, so the first of five items reads "(1/5)".
        assertEquals(" (1/5)", context.getString(R.string.player_play_list_index, 0 + 1, 5))
        assertEquals("Playing at 2.0x", context.getString(R.string.player_speed_hint_format, 2.0f.toString()))
    }
}
