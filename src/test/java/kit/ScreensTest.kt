/*
 * Robolectric tests for the kit's screens: the fragment container, BindingActivity, the tips
 * dialogs, the player history list and SplashActivity. Each test starts from KitInit and a cleared
 * click debounce. Helpers launch the container from the real intent that startFragmentContainer
 * builds, click after moving the clock past the shared debounce, and poll the main looper for work
 * that finishes on background threads. Lists are measured and laid out by hand so their view
 * holders exist to inspect.
 */
package kit

import android.os.Looper.getMainLooper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.splashscreen.SplashScreenViewProvider
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import kit.activity.BindingActivity
import kit.activity.FragmentContainerActivity
import kit.activity.SplashActivity
import kit.databinding.HolderTipsListItemBinding
import kit.dialog.TipsDialogFragment
import kit.dialog.TipsListDialogFragment
import kit.ext.saveOrUpdate
import kit.ext.startFragmentContainer
import kit.player.history.PlayerHistoryFragment
import kit.player.history.PlayerHistoryHolder
import kit.player.history.PlayerHistoryTable
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class ScreensTest {

    /**
     * An empty fragment, used either as the hosted class or as a parent for dialogs.
     */
    class DemoFragment : Fragment()

    /**
     * The binding type only supplies a layout to inflate; the test checks that its root becomes
     * the content view.
     */
    class DemoBindingActivity : BindingActivity<HolderTipsListItemBinding>()

    class DemoSplashActivity : SplashActivity() {
        /**
         * keep feeds onKeepOnScreenCondition, so the test can flip whether the splash holds back
         * drawing.
         */
        var keep = true
        override fun onKeepOnScreenCondition() = keep
        /**
         * On exit the splash view is simply removed.
         */
        override fun onExitSplashScreen(provider: SplashScreenViewProvider) = provider.remove()
    }

    /**
     * A getter, so the application is looked up each time it is used.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        KitInit().create(ctx)
        // The click debounce is shared state that outlives a test, so it is cleared before each
        // one.
        resetClickDebounce()
    }

    /** Launches the intent startFragmentContainer hands to startActivity from an activity. */
    private inline fun <reified F : Fragment> launchContainer(args: android.os.Bundle? = null): FragmentContainerActivity {
        // startFragmentContainer starts from an activity, so a caller is needed; Robolectric
        // records the intent rather than launching it.
        val caller = Robolectric.buildActivity(FragmentContainerActivity::class.java).setup().get()
        caller.startFragmentContainer<F>(args)
        val intent = shadowOf(caller).nextStartedActivity
        // The activity built from the recorded intent is the one that actually hosts F.
        return Robolectric.buildActivity(FragmentContainerActivity::class.java, intent).setup().get()
    }

    /** The click debounce is shared by every view; step past it. */
    private fun click(view: View) {
        // Moving the clock a second forward before each click keeps two clicks in a row from being
        // swallowed by the debounce.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        view.performClick()
        // Idling runs whatever the click posted, such as the dismiss.
        shadowOf(getMainLooper()).idle()
    }

    /**
     * Tries up to 200 rounds of idling the main looper with 25 ms sleeps, about 5 s, then returns
     * quietly; the caller's next assertion reports the failure.
     */
    private fun idleUntil(check: () -> Boolean) {
        repeat(200) {
            shadowOf(getMainLooper()).idle()
            if (check()) return
            Thread.sleep(25)
        }
    }

    @Test
    fun containerHostsFragmentWithArgumentsAndBindingActivityInflates() {
        val act = launchContainer<DemoFragment>(bundleOf("k" to 1))
        // The container tags the hosted fragment with its class name.
        val f = act.supportFragmentManager.findFragmentByTag(DemoFragment::class.java.name)
        assertTrue(f is DemoFragment)
        assertEquals(1, f!!.requireArguments().getInt("k"))

        val bound = Robolectric.buildActivity(DemoBindingActivity::class.java).setup().get()
        val content = bound.findViewById<ViewGroup>(android.R.id.content)
        // The binding root must be the first child of android.R.id.content.
        assertSame(bound.mBinding.root, content!!.getChildAt(0))
    }

    @Test
    fun tipsDialogAnswersOkAndCancel() {
        // The container holds exactly one fragment, which becomes the dialog's parent.
        val host = launchContainer<DemoFragment>().supportFragmentManager.fragments.single()
        val answers = mutableListOf<Boolean>()
        fun showAndTap(tap: (TipsDialogFragment) -> View) {
            // Every answer is appended, so OK then cancel should leave true, false.
            TipsDialogFragment.show(host, "Title", "Body", "OK") { answers += it }
            shadowOf(getMainLooper()).idle()
            // The dialog is shown in the host's child fragment manager, tagged with its class
            // name.
            val d = host.childFragmentManager.findFragmentByTag(TipsDialogFragment::class.java.name) as TipsDialogFragment
            // Title and body share one TextView, with a newline after the title.
            assertTrue(d.mBinding.tvText.text.toString().startsWith("Title\n"))
            assertTrue(d.mBinding.tvText.text.toString().endsWith("Body"))
            click(tap(d))
            // Either button must remove the dialog.
            assertFalse(d.isAdded)
        }
        showAndTap { it.mBinding.tvOk }
        showAndTap { it.mBinding.tvCancel }
        assertEquals(listOf(true, false), answers)
    }

    @Test
    fun tipsDialogRecreatedWithItsActivityStillClosesFromItsButtons() {
        // A plain AppCompatActivity with a tagged host fragment lets the host be found again after
        // recreate.
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        controller.get().supportFragmentManager.beginTransaction().add(DemoFragment(), "host").commitNow()
        fun host() = controller.get().supportFragmentManager.findFragmentByTag("host")!!
        TipsDialogFragment.show(host(), "Title", "Body", "OK") { }
        shadowOf(getMainLooper()).idle()
        // recreate destroys and rebuilds the activity, so the dialog found below is the restored
        // instance, not the one show created.
        controller.recreate()
        shadowOf(getMainLooper()).idle()
        val d = host().childFragmentManager.findFragmentByTag(TipsDialogFragment::class.java.name) as TipsDialogFragment
        click(d.mBinding.tvOk)
        assertFalse(d.isAdded)
    }

    @Test
    fun tipsListReturnsTappedIndexAndMarksSelection() {
        val host = launchContainer<DemoFragment>().supportFragmentManager.fragments.single()
        var picked = -1
        // Index 1 is the preselected item.
        TipsListDialogFragment.show(host, "Pick", 1, listOf("a", "b", "c")) { picked = it }
        shadowOf(getMainLooper()).idle()
        val d = host.childFragmentManager.findFragmentByTag(TipsListDialogFragment::class.java.name) as TipsListDialogFragment
        val list: RecyclerView = d.mBinding.list
        // Measuring and laying out by hand makes the RecyclerView bind its rows, so
        // findViewHolderForAdapterPosition can find them.
        list.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 500, 1000)

        val row1 = list.findViewHolderForAdapterPosition(1)!!.itemView as TextView
        assertEquals("b", row1.text.toString())
        // The selected row uses the primary color and the others use onSurface.
        assertEquals(ContextCompat.getColor(ctx, R.color.primary), row1.currentTextColor)
        val row0 = list.findViewHolderForAdapterPosition(0)!!.itemView as TextView
        assertEquals(ContextCompat.getColor(ctx, R.color.onSurface), row0.currentTextColor)

        // Tapping row 2 reports index 2 and closes the dialog.
        click(list.findViewHolderForAdapterPosition(2)!!.itemView)
        assertEquals(2, picked)
        assertFalse(d.isAdded)
    }

    @Test
    fun playerHistoryListsSavedRowAndEditShowsSelectAll() {
        // One history row, 5 s into a 60 s clip, saved before launch so that the fragment's first
        // load finds it.
        runBlocking { PlayerHistoryTable("m1", "m1", "Clip", 5_000, 60_000).saveOrUpdate() }
        val act = launchContainer<PlayerHistoryFragment>()
        val f = act.supportFragmentManager.fragments.single() as PlayerHistoryFragment
        // The list loads off the main thread, so this polls until the adapter has data.
        idleUntil { f.adapter.dataList?.isNotEmpty() == true }
        // Newest first.
        assertEquals("m1", f.adapter.dataList!!.first().mediaId)

        val list = f.mBinding.list.list
        list.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 500, 1000)
        val holder = list.findViewHolderForAdapterPosition(0) as PlayerHistoryHolder
        assertEquals("Clip", holder.mBinding.tvTitle.text.toString())
        // The progress text is formatted as mm:ss: 5000 ms gives 00:05 and 60000 ms gives 01:00.
        assertEquals(ctx.getString(R.string.player_history_progress, "00:05", "01:00"), holder.mBinding.tvPosition.text.toString())

        // Select-all stays hidden until edit mode is entered.
        assertFalse(f.mBinding.tvSelectAll.isShown)
        // Here the delete-all button enters edit mode rather than deleting anything.
        click(f.mBinding.tvDeleteAll)
        assertTrue(f.mBinding.tvSelectAll.isShown)
        assertEquals(ctx.getString(R.string.player_history_select_all), f.mBinding.tvSelectAll.text.toString())
    }

    @Test
    fun splashHasNoContentAndHoldsDrawingWhileTheSubclassKeepsIt() {
        val act = Robolectric.buildActivity(DemoSplashActivity::class.java).setup().get()
        val content = act.findViewById<ViewGroup>(android.R.id.content)!!
        // The splash activity sets no content view.
        assertEquals(0, content.childCount)
        // dispatchOnPreDraw is true when a listener cancels the frame.
        assertTrue(content.viewTreeObserver.dispatchOnPreDraw())
        // Once the subclass releases it, the pre-draw listener lets frames draw.
        act.keep = false
        assertFalse(content.viewTreeObserver.dispatchOnPreDraw())
    }
}
