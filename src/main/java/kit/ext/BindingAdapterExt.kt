/*
 * Extends the list adapter and RecyclerView with click wiring done when holders are created, list
 * replacement through DiffUtil, single-item selection, typed data lookup from a holder, smooth
 * scrolling with distance-based speed, and rounded ripple backgrounds for items. Both refreshList
 * and awaitRefreshList go through crateRefreshListCallBack. That function swaps dataList first. It
 * then either sends range notifications itself and returns null, or returns a callback that diffs
 * a snapshot of the old list against the new one. awaitRefreshList makes sure the swap and the
 * dispatch both happen on the main thread.
 */
package kit.ext

import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.util.DisplayMetrics
import android.view.View
import androidx.annotation.ColorRes
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import kit.R
import kit.recyclerview.BindingAdapter
import kit.recyclerview.BindingHolder
import kit.recyclerview.IBindingAdapter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.abs

fun <T> BindingAdapter<T>.setOnHolderClickListener(
    @IdRes viewId: Int? = null,
    spaceMills: Long? = null,
    block: (BindingHolder<T, *>, View) -> Unit
) {
    // The listener is attached as each holder is created, so call this before the adapter creates
    // holders; holders that already exist get no click handler.
    addOnHolderCreatedListener { holder ->
        val view = try {
            // Any throw from the lookup is printed and treated as no view, so that holder gets no
            // click listener.
            if (viewId == null) holder.itemView else holder.itemView.findViewById<View>(viewId)
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }
        // The block gets the holder itself rather than a position, because holders are reused;
        // read the current position inside block.
        view?.onClick(spaceMills) {
            block(holder, view)
        }
    }
}

fun <T> BindingAdapter<T>.requireData(position: Int): T {
    // Throws if dataList is null or the position is outside it.
    return dataList!![position]
}

fun <T> BindingAdapter<T>.crateRefreshListCallBack(
    newList: List<T>?,
    itemsSame: (oldT: T, newT: T) -> Boolean = { o, n -> o == n },
    contentsSame: (oldT: T, newT: T) -> Boolean = { o, n -> o == n },
    changePayload: (oldT: T, newT: T) -> Any? = { o, n -> if (o != n) n else null },
): DiffUtil.Callback? {
    // Copies the old contents so the callback can still compare against them after dataList is
    // replaced.
    val oldList = dataList?.toList()
    // dataList is set before any notification, so the adapter already reports the new count when
    // the notifications run.
    dataList = newList
    val oldListCount = oldList?.size ?: 0
    // A null or empty new list removes every old row, e.g. 5 old rows gives
    // notifyItemRangeRemoved(0, 5) and no diff.
    if (newList.isNullOrEmpty()) {
        notifyItemRangeRemoved(0, oldListCount)
        return null
    }
    val newListCount = newList.size
    // With no old rows, all new rows are inserted, e.g. 3 new rows gives
    // notifyItemRangeInserted(0, 3).
    if (oldList.isNullOrEmpty()) {
        notifyItemRangeInserted(0, newListCount)
        return null
    }
    // With the default lambdas, items count as the same only when they are equal, so an edited
    // object shows up as a remove plus an insert. Pass an id-based itemsSame to get change events,
    // whose payload by default is the new item.
    return object : DiffUtil.Callback() {
        override fun getOldListSize(): Int {
            return oldListCount
        }

        override fun getNewListSize(): Int {
            return newListCount
        }

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return itemsSame.invoke(oldList[oldItemPosition], newList[newItemPosition])
        }

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return contentsSame.invoke(oldList[oldItemPosition], newList[newItemPosition])
        }

        override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any? {
            return changePayload.invoke(oldList[oldItemPosition], newList[newItemPosition])
        }
    }
}

fun <T> BindingAdapter<T>.refreshList(
    newList: List<T>?,
    itemsSame: (oldT: T, newT: T) -> Boolean = { o, n -> o == n },
    contentsSame: (oldT: T, newT: T) -> Boolean = { o, n -> o == n },
    changePayload: (oldT: T, newT: T) -> Any? = { o, n -> if (o != n) n else null },
) {
    // The diff is calculated on the calling thread; a null callback means the notifications were
    // already sent.
    crateRefreshListCallBack(
        newList = newList,
        itemsSame = itemsSame,
        contentsSame = contentsSame,
        changePayload = changePayload
    )?.let { callBack ->
        DiffUtil.calculateDiff(callBack).dispatchUpdatesTo(this)
    }
}

/**
 * 如果你使用 itemClick 监听后 item 有选中状态效果，可在执行完业务后通过此方法设置 item 选中
 */
fun <T> BindingAdapter<T>.itemSingerSelection(
    sameAction: (position: Int, data: T) -> Boolean,
    getAction: (position: Int, data: T) -> Boolean,
    setAction: (position: Int, data: T, isSelected: Boolean) -> Unit,
) {
    // Each item matched by sameAction is selected and every other item is deselected; only items
    // whose state actually flips are notified, with the item as payload. If several items match,
    // all of them end up selected.
    dataList?.forEachIndexed action@{ position, data ->
        if (sameAction(position, data)) {
            if (!getAction(position, data)) {
                setAction(position, data, true)
                notifyItemChanged(position, data)
            }
            // Works like continue, so a matched item is never also deselected.
            return@action
        }
        if (getAction(position, data)) {
            setAction(position, data, false)
            notifyItemChanged(position, data)
        }
    }
}

suspend fun <T> BindingAdapter<T>.awaitRefreshList(
    newList: List<T>?,
    itemsSame: (oldT: T, newT: T) -> Boolean = { o, n -> o == n },
    contentsSame: (oldT: T, newT: T) -> Boolean = { o, n -> o == n },
    changePayload: (oldT: T, newT: T) -> Any? = { o, n -> if (o != n) n else null },
) {
    // 整个刷新过程在主线程中执行
    if (!isMainThread()) {
        // Re-enters this function on the main dispatcher, where the thread check passes and the
        // normal path runs.
        withContext(Dispatchers.Main.immediate) {
            awaitRefreshList(
                newList = newList,
                itemsSame = itemsSame,
                contentsSame = contentsSame,
                changePayload = changePayload
            )
        }
        return
    }
    val callBack = crateRefreshListCallBack(
        newList = newList,
        itemsSame = itemsSame,
        contentsSame = contentsSame,
        changePayload = changePayload
    )
    callBack?.let {
        // dataList already holds the new list, so the diff is dispatched on the main thread at
        // once: a layout pass while it ran elsewhere would see the new count with the old rows.
        DiffUtil.calculateDiff(it).dispatchUpdatesTo(this)
    }
}

fun <Data : Any, Binding : ViewBinding, Holder : BindingHolder<Data, Binding>>
        createBindingAdapter(holderCls: Class<Holder>): BindingAdapter<Data> {
    // The adapter is returned with the given holder class already registered.
    return BindingAdapter<Data>().apply { register(holderCls) }
}

/**
 * 自动注册 Data 和 BindingHolder
 */
inline fun <
        T : Any,
        reified Data : T,
        reified Binding : ViewBinding> IBindingAdapter<T>.registerBinding(
    crossinline bind: Binding.(data: Data) -> Unit
) {
    // The Data and Binding class objects come from the reified type arguments, and bind runs with
    // the holder's mBinding as its receiver.
    registerData<Data, Binding, BindingHolder<Data, Binding>>(
        dataClass = Data::class.java,
        bindingClass = Binding::class.java,
        bind = { holder, data: Data ->
            holder.mBinding.bind(data)
        }
    )
}


inline fun <reified Data : Any?> BindingHolder<Data, *>.getData(): Data? {
    // Gives null when the adapter is not a BindingAdapter, dataList is null, the position is
    // outside the list (including -1 for a detached holder), or the item is not a Data.
    return (bindingAdapter as? BindingAdapter<*>)
        ?.dataList?.getOrNull(bindingAdapterPosition) as? Data
}

inline fun <reified Data> BindingHolder<Data, *>.requireData(): Data {
    // A null item stored in the list is also reported as not found.
    return getData() ?: throw IllegalStateException("BindingHolder $this not found data.")
}

fun RecyclerView.scrollToPositionByScroller(
    pos: Int,
    speedFactor: Int? = 10,
    snapPreference: Int? = LinearSmoothScroller.SNAP_TO_START,
    isCenter: Boolean = false,
    offset: Int = 0,
) {
    // A negative position, or a missing layout manager, means no scroll is started.
    if (pos < 0) return
    val manager = layoutManager ?: return
    val scroller = object : LinearSmoothScroller(context) {
        override fun getVerticalSnapPreference(): Int {
            return snapPreference ?: super.getVerticalSnapPreference()
        }

        override fun getHorizontalSnapPreference(): Int {
            return snapPreference ?: super.getHorizontalSnapPreference()
        }

        // Speed is scaled by distance. For example, speedFactor 10 with first visible 0 and target
        // 50 gives (25/50)*10/densityDpi, so farther targets cover each pixel faster.
        override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
            val speed = super.calculateSpeedPerPixel(displayMetrics)
            if (speedFactor == null) return speed
            // Non-linear layout managers keep the default speed.
            if (manager !is LinearLayoutManager) return speed
            val first = manager.findFirstVisibleItemPosition()
            val diff = abs(pos - first)
            // Returning early at distance 0 avoids dividing by zero.
            if (diff == 0) return speed
            return ((25f / diff) * speedFactor) / displayMetrics.densityDpi
        }

        override fun calculateDtToFit(
            viewStart: Int,
            viewEnd: Int,
            boxStart: Int,
            boxEnd: Int,
            snapPreference: Int
        ): Int {
            // Centering ignores the snap preference. For example, box 0..1000 and view 200..300
            // give 500 - 250 = 250, plus offset.
            if (isCenter) {
                val boxCenterStart = boxStart + (boxEnd - boxStart) / 2
                val viewCenterStart = viewStart + (viewEnd - viewStart) / 2
                return boxCenterStart - viewCenterStart + offset
            }
            return super.calculateDtToFit(
                viewStart,
                viewEnd,
                boxStart,
                boxEnd,
                snapPreference
            ) + offset
        }

        override fun calculateTimeForScrolling(dx: Int): Int {
            // Every scroll segment lasts at least 17 ms, even for very short distances.
            return super.calculateTimeForScrolling(dx).coerceAtLeast(16 + 1)
        }
    }
    scroller.targetPosition = pos
    manager.startSmoothScroll(scroller)
}

fun <Type : Number> RecyclerView.ViewHolder.dp(dp: Type): Type {
    return itemView.dp(dp)
}

fun <Type : Number> RecyclerView.ViewHolder.sp(sp: Type): Type {
    return itemView.sp(sp)
}

fun RecyclerView.ViewHolder.getColor(@ColorRes color: Int): Int {
    return ContextCompat.getColor(itemView.context, color)
}

fun RecyclerView.ViewHolder.getString(@StringRes strRes: Int, vararg params: Any?): String {
    // Without params the plain string is returned; with params they are used as format arguments.
    return if (params.isEmpty()) {
        ContextCompat.getString(itemView.context, strRes)
    } else {
        itemView.context.getString(strRes, *params)
    }
}

fun IBindingAdapter<*>.setItemBackground(
    color: Int? = null,
    ripple: Int? = null,
    cornerRadius: Float? = null,
    offsetFirst: Int = 0,
    offsetLast: Int = 0,
    step: Int = 0,
) {
    // Runs before every bind, so a recycled holder gets a background worked out for its new
    // position.
    addOnBeforeBindHolderListener { holder, _, _, _ ->
        //默认 10dp 圆角
        val corner = cornerRadius ?: holder.dp(10f)
        val first = 0 + offsetFirst
        val count = getListCount()
        val oldLast = count - 1
        val p = holder.bindingAdapterPosition
        val isLastItem = oldLast == p
        // With step above 1, positions are grouped in runs of step. For example, with step 3 and 7
        // items, p 4 becomes 1 (square corners), and the last item p 6 becomes 0. Since that also
        // equals last, all four of its corners are rounded.
        val position = if (step <= 1) p else p % step
        var last = if (step <= 1) oldLast else if (isLastItem) position else step - 1
        last += offsetLast
        // Indices 0-3 are the top corners and 4-7 the bottom ones, in GradientDrawable radii
        // order. Positions outside first..last get no background at all.
        val cornerSize: FloatArray? = if (first <= position && position <= last) FloatArray(8).apply {
            if (first == position) {
                this[0] = corner
                this[1] = corner
                this[2] = corner
                this[3] = corner
            }
            if (last == position) {
                this[4] = corner
                this[5] = corner
                this[6] = corner
                this[7] = corner
            }
        } else {
            null
        }
        holder.itemView.background = if (cornerSize == null) null else GradientDrawable().apply {
            cornerRadii = cornerSize
            setColor(color ?: holder.getColor(R.color.surfaceContainerHigh))
        }.run {
            // The same shape is the ripple's content and its mask, so the ripple is clipped to the
            // rounded corners.
            RippleDrawable(
                ColorStateList.valueOf(ripple ?: holder.getColor(R.color.surfaceVariant)),
                this,
                this
            )
        }
    }
}

/**
 * 刷新 data 所在的 item，并将 data 作为 payload 传递
 */
fun BindingAdapter<*>.notifyDataChanged(data: Any?) {
    if (data == null) return
    // Only the first item equal to data is refreshed; if nothing matches, nothing is notified.
    dataList?.indexOf(data)?.takeIf { it > -1 }?.let { notifyItemChanged(it, data) }
}
