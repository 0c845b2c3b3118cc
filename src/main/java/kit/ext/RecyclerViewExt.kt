/*
 * Adds an item decoration that puts the edge values of a Rect only on the outer sides of a list or
 * grid. For each item, the decoration passes the layout manager's orientation and span count, plus
 * the item's position within its adapter, to a helper. The helper works out which outer sides the
 * item touches.
 */
package kit.ext

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import kit.recyclerview.decoration.AdapterItemDecoration

/**
 * A null or empty filterAdapterList applies the padding to every adapter; otherwise only the
 * listed adapters get it.
 */
fun RecyclerView.addPadding(
    sizeRect: Rect,
    manager: RecyclerView.LayoutManager? = layoutManager,
    filterAdapterList: List<RecyclerView.Adapter<*>>? = null,
) {
    // Throws IllegalArgumentException when no layout manager is passed and none is set yet,
    // because spans and orientation come from it.
    requireNotNull(manager, { "Please Set LayoutManager First" })
    val paddingConfig = object : AdapterItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State,
            holder: RecyclerView.ViewHolder,
            adapter: RecyclerView.Adapter<*>,
            position: Int,
        ) {
            super.getItemOffsets(outRect, view, parent, state, holder, adapter, position)
            if (filterAdapterList.isNullOrEmpty() || filterAdapterList.contains(adapter)) {
                // GridLayoutManager must be matched before LinearLayoutManager, since it is a
                // subclass. Any other manager gets no offsets.
                when (manager) {
                    is GridLayoutManager -> {
                        setRecyclerViewPadding(
                            sizeRect,
                            manager.orientation,
                            manager.spanCount,
                            position,
                            adapter.itemCount,
                            outRect
                        )
                    }
                    is LinearLayoutManager -> {
                        // A linear list behaves as a grid with one span, so every item touches
                        // both cross-axis edges.
                        setRecyclerViewPadding(
                            sizeRect,
                            manager.orientation,
                            1,
                            position,
                            adapter.itemCount,
                            outRect
                        )
                    }
                    is StaggeredGridLayoutManager -> {
                        setRecyclerViewPadding(
                            sizeRect,
                            manager.orientation,
                            manager.spanCount,
                            position,
                            adapter.itemCount,
                            outRect
                        )
                    }
                    else -> {
                    }
                }
            }
        }
    }
    addItemDecoration(paddingConfig)
}

/**
 * Sets only the outRect sides that face the outside of the content; inner sides are left as they
 * were. A spanCount of 0 returns early to avoid dividing by zero.
 */
private fun setRecyclerViewPadding(
    sizeRect: Rect,
    orientation: Int,
    spanCount: Int,
    position: Int,
    itemCount: Int,
    outRect: Rect
) {
    if (spanCount == 0) {
        return
    }
    // Items in the last line: the remainder of itemCount, or a full span
    val lastCount = itemCount % spanCount
    when (orientation) {
        RecyclerView.HORIZONTAL -> {
            // Here rows run across spans and columns advance along the scroll. Position modulo
            // spanCount gives the row, so row 0 gets top and the last row gets bottom.
            val count = position % spanCount
            val isTop = count == 0
            val isEnd = spanCount == (count + 1) || spanCount == 1
            if (isTop) outRect.top = sizeRect.top
            if (isEnd) outRect.bottom = sizeRect.bottom
            if (position < spanCount) outRect.left = sizeRect.left
            // Items in the final column start at itemCount minus the size of the last line. For
            // example, spanCount 3 and itemCount 7 give lastCount 1, so only position 6 gets the
            // right side.
            val isRight =
                position >= itemCount - (if (lastCount == 0) spanCount else lastCount)
            if (isRight) {
                outRect.right = sizeRect.right
            }
        }
        RecyclerView.VERTICAL -> {
            // Position modulo spanCount gives the column: column 0 gets left and the last column
            // gets right. With spanCount 3, position 4 is column 1 and gets neither.
            val count = position % spanCount
            val isStart = count == 0
            val isEnd = spanCount == (count + 1) || spanCount == 1
            if (isStart) outRect.left = sizeRect.left
            if (isEnd) outRect.right = sizeRect.right
            val isTop = position < spanCount
            if (isTop) outRect.top = sizeRect.top
            // For example, with spanCount 3 and itemCount 6, lastCount is 0, so positions 3 to 5
            // form a full bottom row.
            val isBottom = position >= itemCount - (if (lastCount == 0) spanCount else lastCount)
            if (isBottom) outRect.bottom = sizeRect.bottom
        }
    }
}
