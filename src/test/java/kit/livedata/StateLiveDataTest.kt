/*
 * Tests the state sequence that KitViewModel.launch posts to a StateLiveData, and page merging
 * through the page helper into a BindingAdapter. The first test holds each job at a gate until its
 * Running state has been observed, so the recorded order does not depend on timing. The second
 * test feeds pages through updatePageHelper and refreshPageList and reads the adapter's list.
 */
package kit.livedata

import androidx.lifecycle.ViewModelProvider
import kit.KitViewModel
import kit.activity.FragmentContainerActivity
import kit.ext.data
import kit.ext.pageHelperData
import kit.ext.refreshPageList
import kit.ext.updatePageHelper
import kit.player.idleUntil
import kit.recyclerview.BindingAdapter
import kotlinx.coroutines.CompletableDeferred
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StateLiveDataTest {

    @Test
    fun viewModelJobPostsRunningThenSuccessAndErrorKeepsData() {
        val act = Robolectric.buildActivity(FragmentContainerActivity::class.java).setup().get()
        // launch is an extension only available in KitViewModel's scope, hence with(vm).
        val vm = ViewModelProvider(act)[KitViewModel::class.java]
        val live = StateLiveData<String>()
        val seen = mutableListOf<String>()
        live.observe(act) { s ->
            seen += when (s) {
                is StateLiveData.State.Running -> "running:${s.data}"
                is StateLiveData.State.Success -> "success:${s.data}"
                is StateLiveData.State.Error -> "error:${s.error.message}:${s.data}"
            }
        }
        // Each job waits at a gate until its running state has reached the observer.
        fun run(block: () -> String) {
            val gate = CompletableDeferred<Unit>()
            // n is the count before this job's two states arrive.
            val n = seen.size
            with(vm) { live.launch { gate.await(); block() } }
            idleUntil { seen.size == n + 1 }
            gate.complete(Unit)
            // Waits for both the result state and the cleared job, so the next run starts with no
            // job.
            idleUntil { seen.size == n + 2 && live.job == null }
        }
        run { "a" }
        run { throw IllegalStateException("boom") }
        // Running carries the data from before: null at first, then "a"; Error also keeps "a".
        assertEquals(listOf("running:null", "success:a", "running:a", "error:boom:a"), seen)
    }

    @Test
    fun pagesMergeAndFirstPageReplacesThem() {
        val live = pageHelperData<String>()
        val adapter = BindingAdapter<String>()
        fun load(page: Int, list: List<String>) {
            // page == 1 marks the first page, whose list replaces the stored one instead of being
            // appended.
            live.success(live.updatePageHelper(page, list, page == 1, true))
            adapter.refreshPageList(live.data)
        }
        load(1, listOf("a", "b"))
        load(2, listOf("c"))
        assertEquals(listOf("a", "b", "c"), adapter.dataList)
        // Loading page 1 again drops a, b and c and leaves only d.
        load(1, listOf("d"))
        assertEquals(listOf("d"), adapter.dataList)
    }
}
