package kit

import android.view.ContextThemeWrapper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kit.databinding.HolderTipsListItemBinding
import kit.dialog.TipsListItemHolder
import kit.ext.refreshList
import kit.ext.registerBinding
import kit.recyclerview.BindingAdapter
import kit.recyclerview.selection.ListItemSelection
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AdapterTest {

    private fun RecyclerView.texts(): List<String> {
        measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 500, 1000)
        return (0 until childCount).map { (getChildAt(it) as TextView).text.toString() }
    }

    @Test
    fun twoHolderTypesShowListAndSelectionToggles() {
        val ctx = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.KitTheme)
        val adapter = BindingAdapter<Any>().apply {
            register(TipsListItemHolder::class.java)
            registerBinding<Any, String, HolderTipsListItemBinding> { root.text = "s:$it" }
        }
        val rv = RecyclerView(ctx).apply {
            layoutManager = LinearLayoutManager(ctx)
            this.adapter = adapter
        }
        val bean = TipsListItemHolder.Bean("x", false)
        adapter.refreshList(listOf(bean, "y"))
        assertEquals(listOf("x", "s:y"), rv.texts())
        // A second refresh goes through DiffUtil.
        adapter.refreshList(listOf("y", "z", bean))
        assertEquals(listOf("s:y", "s:z", "x"), rv.texts())

        val selection = ListItemSelection(adapter)
        selection.isEditModel = true
        selection.setSelect(1, true)
        assertEquals(listOf("z"), selection.selectedList)
        selection.selectAll()
        assertEquals(3, selection.selectedList.size)
        selection.setSelect(0, false)
        assertEquals(listOf("z", bean), selection.selectedList)
        selection.unSelectAll()
        assertEquals(emptyList<Any>(), selection.selectedList)
    }
}
