/*
 * Drives NestedList end to end under Robolectric. Each test runs KitInit, puts a NestedList into
 * an Activity and binds it to a paging source from pageHelperData. The source is answered with
 * success(updatePageHelper(...)) or with error(...). A page is merged off the main thread and then
 * posted back, so the tests alternate between idling the paused main looper and sleeping for real
 * time, up to a 5 s deadline, before they assert.
 */
package kit.widget

import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import kit.KitInit
import kit.dialog.TipsListItemHolder
import kit.drag
import kit.ext.pageHelperData
import kit.ext.updatePageHelper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NestedListTest {

    @Test
    fun pullDownRefreshesAndLoadsFirstPage() {
        KitInit().create(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val nestedList = NestedList(activity)
        activity.setContentView(nestedList)
        val data = pageHelperData<TipsListItemHolder.Bean>()
        val states = mutableListOf<NestedList.State>()
        // setAdapter returns the adapter it builds, and the lambda receives each State change. The
        // pull below only reaches the data because this callback answers Refreshing.
        val adapter = nestedList.setAdapter(activity, TipsListItemHolder.adapter(), data) { state ->
            states += state
            // As an app does: a refresh loads page 0.
            if (state == NestedList.State.Refreshing) {
                val page = listOf(TipsListItemHolder.Bean("a", false), TipsListItemHolder.Bean("b", false))
                // Page index 0 with two items; the adapter count checked at the end comes from
                // this page.
                data.success(data.updatePageHelper(0, page, true, false))
            }
        }
        val looper = shadowOf(Looper.getMainLooper())
        // Runs queued main-thread work before the drag, which reads the list's width to place the
        // finger.
        looper.idle()

        // The finger pulls the inner list down; its nested scroll reaches the NestedList.
        nestedList.list.drag(nestedList.width / 2f, 20f, 420f)
        // The page is merged off the main thread, then handed back to it.
        val deadline = System.currentTimeMillis() + 5_000
        // idleFor runs the callbacks posted back to the main looper, and Thread.sleep gives the
        // background merge real time. The loop ends once two states are seen, or when the deadline
        // passes so the test cannot hang.
        while (states.size < 2 && System.currentTimeMillis() < deadline) {
            looper.idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
        // 400 ms more of looper time lets the pulled list spring back, which the translationY
        // check then confirms.
        looper.idleFor(Duration.ofMillis(400))

        // The list must be exact: a repeated Refreshing, or a missing Idle, fails.
        assertEquals(listOf(NestedList.State.Refreshing, NestedList.State.Idle), states)
        assertEquals(2, adapter.itemCount)
        assertEquals(0f, nestedList.list.translationY, 0f)
    }

    @Test
    fun eachErrorShowsItsOwnTextAndAnEmptyPageDropsIt() {
        KitInit().create(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val nestedList = NestedList(activity)
        activity.setContentView(nestedList)
        val data = pageHelperData<TipsListItemHolder.Bean>()
        // The empty callback means nothing answers a refresh, so only the errors and the page
        // pushed below reach the view.
        nestedList.setAdapter(activity, TipsListItemHolder.adapter(), data) { }
        val looper = shadowOf(Looper.getMainLooper())
        val hint = nestedList.emptyHintTextView
        data.error(IllegalStateException("first"))
        looper.idle()
        // A second error in a row must replace the first text, not keep it.
        data.error(IllegalStateException("second"))
        looper.idle()
        assertEquals("second", hint.text.toString())
        // An empty page is merged off the main thread, then shown with no text.
        data.success(data.updatePageHelper(0, emptyList(), true, false))
        val deadline = System.currentTimeMillis() + 5_000
        // Polls until the hint clears or the deadline passes; if it timed out, the assertion below
        // reports the leftover text.
        while (hint.text.isNotEmpty() && System.currentTimeMillis() < deadline) {
            looper.idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
        assertEquals("", hint.text.toString())
    }
}
