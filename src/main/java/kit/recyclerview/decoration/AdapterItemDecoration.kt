package kit.recyclerview.decoration

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * An ItemDecoration whose offsets are worked out per adapter: subclasses get the item's holder,
 * the adapter that bound it (the inner adapter inside a ConcatAdapter) and its position there.
 * Items without a bound position (for example while being removed) get no offsets.
 */
abstract class AdapterItemDecoration : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)
        val holder = parent.getChildViewHolder(view) ?: return
        val adapter = holder.bindingAdapter ?: return
        val position = holder.bindingAdapterPosition
        if (position == RecyclerView.NO_POSITION) return
        getItemOffsets(outRect, view, parent, state, holder, adapter, position)
    }

    open fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State,
        holder: RecyclerView.ViewHolder,
        adapter: RecyclerView.Adapter<*>,
        position: Int,
    ) {
    }
}
