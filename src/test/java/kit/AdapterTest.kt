/*
 * Robolectric tests of BindingAdapter with two row types, and of the selection and paged refresh
 * built on it. Each test fills the shared adapter through the refresh extensions, then forces a
 * layout with texts() and compares the row texts. The second test holds a background diff on two
 * latches so the rows can be read while the refresh is still running.
 */
package kit

import android.os.Looper
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kit.databinding.HolderTipsListItemBinding
import kit.dialog.TipsListItemHolder
import kit.ext.awaitRefreshPageList
import kit.ext.pageHelperData
import kit.ext.refreshList
import kit.ext.registerBinding
import kit.ext.updatePageHelper
import kit.player.idleUntil
import kit.recyclerview.BindingAdapter
import kit.recyclerview.selection.IListItemSelection
import kit.recyclerview.selection.ListItemSelection
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AdapterTest {

    /**
     * An exact 500×1000 measure and layout makes the RecyclerView create its child rows; every row
     * is expected to be a TextView.
     */
    private fun RecyclerView.texts(): List<String> {
        measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 500, 1000)
        return (0 until childCount).map { (getChildAt(it) as TextView).text.toString() }
    }

    /**
     * Bean items go to TipsListItemHolder, which shows the bean's text, and String items go to a
     * binding that shows them prefixed with "s:".
     */
    private val adapter = BindingAdapter<Any>().apply {
        register(TipsListItemHolder::class.java)
        registerBinding<Any, String, HolderTipsListItemBinding> { root.text = "s:$it" }
    }
    private val rv = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.KitTheme).let { ctx ->
        RecyclerView(ctx).apply {
            layoutManager = LinearLayoutManager(ctx)
            // With no item animator, layout keeps no rows that are animating out, so texts() sees
            // only the current list.
            itemAnimator = null
            this.adapter = this@AdapterTest.adapter
        }
    }

    @Test
    fun twoHolderTypesShowListAndSelectionToggles() {
        val bean = TipsListItemHolder.Bean("x", false)
        adapter.refreshList(listOf(bean, "y"))
        assertEquals(listOf("x", "s:y"), rv.texts())
        // A second refresh goes through DiffUtil.
        adapter.refreshList(listOf("y", "z", bean))
        assertEquals(listOf("s:y", "s:z", "x"), rv.texts())

        // The selection starts on a list that already holds rows.
        val selection = ListItemSelection(adapter)
        var counts = Triple(0, 0, 0)
        selection.addListener(object : IListItemSelection.Listener {
            override fun onCount(count: Int, selectedCount: Int, unSelectedCount: Int) {
                counts = Triple(count, selectedCount, unSelectedCount)
            }
        })
        selection.isEditModel = true
        assertEquals(Triple(3, 0, 3), counts)
        // Index 1 of ["y", "z", bean] is "z".
        selection.setSelect(1, true)
        assertEquals(listOf("z"), selection.selectedList)
        assertEquals(Triple(3, 1, 2), counts)
        selection.selectAll()
        assertEquals(3, selection.selectedList.size)
        // selectedList comes back in list order here: deselecting index 0 leaves "z" and then
        // bean.
        selection.setSelect(0, false)
        assertEquals(listOf("z", bean), selection.selectedList)
        selection.unSelectAll()
        assertEquals(emptyList<Any>(), selection.selectedList)
    }

    @Test
    fun pageRefreshShowsTheRowsTheAdapterHoldsWhileItRuns() {
        adapter.refreshList(listOf("a", "b", "c"))
        assertEquals(listOf("s:a", "s:b", "s:c"), rv.texts())
        val helper = pageHelperData<Any>().updatePageHelper(0, listOf("x", "b"), true, false)
        // A diff run off the main thread waits there until the list has been laid out.
        val diffing = CountDownLatch(1)
        val laidOut = CountDownLatch(1)
        // Used for both the item and the content checks. On the main thread it only compares; off
        // it, it reports that the diff has started and then blocks until laidOut opens, for at
        // most five seconds.
        val same = { o: Any, n: Any ->
            if (Looper.myLooper() != Looper.getMainLooper()) {
                diffing.countDown()
                laidOut.await(5, TimeUnit.SECONDS)
            }
            o == n
        }
        val job = MainScope().launch { adapter.awaitRefreshPageList(helper, same, same) { _, _ -> null } }
        // Stops at the first point where the diff is blocked in the background or the job has
        // already finished.
        idleUntil { job.isCompleted || diffing.count == 0L }
        val shown = rv.texts()
        // Opening the latch lets the blocked diff carry on.
        laidOut.countDown()
        idleUntil { job.isCompleted }
        // The rows laid out mid-refresh must equal the adapter's dataList as read after the job is
        // done.
        assertEquals(adapter.dataList!!.map { "s:$it" }, shown)
    }
}
