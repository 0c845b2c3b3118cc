/*
 * Shows a dialog of grouped options and reports which option was tapped. Each group has a title
 * string, a list of labels and an int that every label's item bean receives. The companion's show
 * creates and shows the dialog and wires click listeners on nested rows. It then builds the rows
 * off the main thread, with one column count for all groups, and pushes them into the adapter with
 * fitting change notifications. initUi sets up a full-screen window, inset padding and dismissal
 * on taps that land on empty space.
 */
package kit.player.ui.dialog

import android.os.Bundle
import android.text.TextPaint
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.ViewConfigurationCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import kit.databinding.DialogFragmentCommonPlayerBinding
import kit.dialog.BindingDialogFragment
import kit.ext.dp
import kit.ext.findActivity
import kit.ext.fullScreen
import kit.ext.getDrawTextWith
import kit.ext.isMainThread
import kit.ext.onClick
import kit.ext.showedDialogFragmentMap
import kit.ext.sp
import kit.recyclerview.BindingAdapter
import kotlin.math.abs
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class CommonPlayerDialogFragment : BindingDialogFragment<DialogFragmentCommonPlayerBinding>() {

    companion object {
        /**
         * Returns silently when the view's context yields no AppCompatActivity. block receives the
         * tapped row's bean.position paired with the tapped option's position inside that row's
         * nested adapter.
         */
        fun show(
            view: View,
            dataList: List<Triple<String, List<String>, Int>>,
            block: (Pair<Int, Int>) -> Unit,
        ) {
            val activity = view.context.findActivity() as? AppCompatActivity ?: return
            val tag = CommonPlayerDialogFragment::class.java.name
            // When the fragment manager is destroyed or its state is saved, a plain instance is
            // created and never shown, but the rest of show still fills its adapter.
            val dialog = if (!activity.supportFragmentManager.isDestroyed && !activity.supportFragmentManager.isStateSaved) {
                CommonPlayerDialogFragment::class.java.getConstructor().newInstance().apply {
                    lifecycleScope.launch {
                        repeatOnLifecycle(Lifecycle.State.STARTED) {

                        }
                    }
                    // Forgets the shown dialog again once it is destroyed
                    lifecycle.addObserver(object : LifecycleEventObserver {
                        override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                            if (event == Lifecycle.Event.ON_DESTROY) {
                                showedDialogFragmentMap.remove(tag)
                            }
                        }
                    })
                    // A failed show is printed and not recorded. On success the dialog is stored
                    // under the class-name tag, so a later show replaces the stored entry.
                    kotlin.runCatching {
                        if (this is DialogFragment) show(activity.supportFragmentManager, tag)
                        else activity.supportFragmentManager.beginTransaction().add(this, tag).commit()
                    }.onFailure(Throwable::printStackTrace).onSuccess {
                        showedDialogFragmentMap[tag] = this
                    }
                }
            } else CommonPlayerDialogFragment::class.java.getConstructor().newInstance()
            // Runs each time an outer holder is created. Only content holders get the inner click
            // listener; title holders are left alone.
            dialog.adapter.addOnHolderCreatedListener(listener = {
                if (it is CommonPlayerContentHolder) {
                    // With both values null, the whole item view is the click target, and onClick
                    // is passed a null interval.
                    val viewId: Int? = null
                    val spaceMills: Long? = null
                    it.adapter.addOnHolderCreatedListener(listener = { holder ->
                        kotlin.runCatching {
                            if (viewId == null) holder.itemView else holder.itemView.findViewById<View>(viewId)
                        }.onFailure(Throwable::printStackTrace).getOrNull()?.onClick(spaceMills) { _ ->
                            val bean = dialog.adapter.dataList?.getOrNull(it.bindingAdapterPosition)
                            if (bean is CommonPlayerContentHolder.Bean) {
                                block.invoke(bean.position to holder.bindingAdapterPosition)
                                dialog.dismiss()
                            }
                        }
                    })
                }
            })
            activity.lifecycleScope.launch {
                // Result holds each group's title followed by its content bean, so it has twice as
                // many entries as dataList.
                suspend fun build(): MutableList<Any> {
                    return mutableListOf<Any>().also { result ->
                        // As many items per row as fit next to each other at the widest text
                        val itemCount = TextPaint().let { paint ->
                            paint.textSize = activity.resources.sp(15f)
                            var maxWidth = 0f
                            dataList.forEachIndexed { index, data ->
                                result += data.first
                                result += CommonPlayerContentHolder.Bean(index, 1, data.second.map {
                                    maxWidth = max(paint.getDrawTextWith(it), maxWidth)
                                    CommonPlayerContentItemHolder.Bean(it, data.third)
                                })
                            }
                            // Cell width is the widest label across all groups plus dp(48).
                            // Example with dp(x) equal to x: a 1080 wide decor view minus 64 gives
                            // 1016, and a widest label of 120 gives 168 per cell, so 1016 / 168 =
                            // 6.04, which becomes 6.
                            maxWidth + activity.resources.dp(48f)
                        }.run {
                            (activity.window.decorView.width.toFloat() - activity.resources.dp(64f)) / this
                        }.run(Float::toInt).run { max(1, this) }
                        // Set only after the loop, because the count depends on the widest label
                        // of every group. All content rows therefore share one column count.
                        result.forEach {
                            if (it is CommonPlayerContentHolder.Bean) it.itemCount = itemCount
                        }
                    }
                }
                // The activity scope normally runs on the main thread, so build moves to IO. The
                // coroutine then resumes on the caller's thread before it touches the adapter.
                val resultList = if (isMainThread()) withContext(Dispatchers.IO) {
                    build()
                } else build()
                // The copy is taken before the list is replaced, so the diff compares the previous
                // rows with the new ones.
                val oldDataList = dialog.adapter.dataList?.toList()
                dialog.adapter.dataList = resultList
                val oldListSize = oldDataList?.size ?: 0
                // Three cases. An empty new list removes every old row. A null or empty old list
                // inserts every new row. Otherwise DiffUtil works out the changes.
                val diffUtilCallback: DiffUtil.Callback? = if (resultList.isEmpty()) {
                    dialog.adapter.notifyItemRangeRemoved(0, oldListSize)
                    null
                } else {
                    val newListSize = resultList.size
                    if (oldDataList.isNullOrEmpty()) {
                        dialog.adapter.notifyItemRangeInserted(0, newListSize)
                        null
                    } else object : DiffUtil.Callback() {
                        override fun getOldListSize() = oldListSize

                        override fun getNewListSize() = newListSize

                        /**
                         * Item identity and contents are both decided by equals, so a changed bean
                         * shows up as a removal plus an insertion.
                         */
                        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int) = oldDataList[oldItemPosition] == resultList[newItemPosition]

                        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) = oldDataList[oldItemPosition] == resultList[newItemPosition]

                        override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any? {
                            val oldBean = oldDataList[oldItemPosition]
                            val newBean = resultList[newItemPosition]
                            return if (oldBean != newBean) newBean else null
                        }
                    }
                }
                diffUtilCallback?.run {
                    DiffUtil.calculateDiff(this).dispatchUpdatesTo(dialog.adapter)
                }
            }
        }
    }

    /**
     * Created with the fragment so show can fill it before the view exists; initUi later attaches
     * it to the list.
     */
    private val adapter = BindingAdapter<Any>()

    override fun initUi(savedInstanceState: Bundle?) {
        super.initUi(savedInstanceState)
        // Zero clears the window animations, so the dialog appears and leaves without a
        // transition.
        dialog?.window?.setWindowAnimations(0)
        mBinding.list.adapter = adapter
        mBinding.list.setHasFixedSize(true)
        isCancelable = true
        dialog?.setCanceledOnTouchOutside(true)
        adapter.register(CommonPlayerTitleHolder::class.java)
        adapter.register(CommonPlayerContentHolder::class.java)
        // On each side the padding is the larger of the system-bar and cutout insets plus dp(32).
        // For example, a top bar of 24 px and a cutout of 80 px give 80 px plus dp(32).
        ViewCompat.setOnApplyWindowInsetsListener(mBinding.root) { _, insets ->
            val left = insets.getInsets(WindowInsetsCompat.Type.systemBars()).left
            val displayCutoutLeft = insets.getInsets(WindowInsetsCompat.Type.displayCutout()).left
            val top = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top
            val displayCutoutTop = insets.getInsets(WindowInsetsCompat.Type.displayCutout()).top
            val right = insets.getInsets(WindowInsetsCompat.Type.systemBars()).right
            val displayCutoutRight = insets.getInsets(WindowInsetsCompat.Type.displayCutout()).right
            val bottom = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom
            val displayCutoutBottom = insets.getInsets(WindowInsetsCompat.Type.displayCutout()).bottom
            mBinding.root.setPadding(max(left, displayCutoutLeft) + dp(32), max(top, displayCutoutTop) + dp(32), max(right, displayCutoutRight) + dp(32), max(bottom, displayCutoutBottom) + dp(32))
            insets
        }
        dialog?.window?.fullScreen(true)
        // Only watches gestures. It returns false, so scrolling and item clicks still reach the
        // list.
        mBinding.list.addOnItemTouchListener(object : RecyclerView.OnItemTouchListener {
            private var canDismissWhenDown = false
            private var downX = 0f
            private var downY = 0f

            @Suppress("DEPRECATION")
            private val slop = ViewConfigurationCompat.getScaledHoverSlop(ViewConfiguration.get(requireContext()))

            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                when (e.action) {
                    MotionEvent.ACTION_DOWN -> {
                        downX = e.x
                        downY = e.y
                        // A dismiss is armed only when the press lands on empty space in the list
                        // or in any nested list.
                        canDismissWhenDown = checkCanDismiss(downX, downY, mBinding.list)
                    }

                    MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                        // Cancel ends the gesture the same way as up. The dialog closes only when
                        // both the press and the release fall on empty space.
                        if (canDismissWhenDown && checkCanDismiss(e.x, e.y, mBinding.list)) dismiss()
                    }

                    MotionEvent.ACTION_MOVE -> {
                        // Moving past the slop on either axis disarms the dismiss, so a drag that
                        // starts on a gap does not close the dialog.
                        if (canDismissWhenDown && (abs(e.x - downX) > slop || abs(e.y - downY) > slop)) {
                            canDismissWhenDown = false
                        }
                    }
                }
                return false
            }

            override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) = Unit

            override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) = Unit
        })
    }

    // A touch dismisses only where no item lies, looking into nested lists as well
    private tailrec fun checkCanDismiss(x: Float, y: Float, rcv: RecyclerView): Boolean {
        // Coordinates are moved into a nested list's space by subtracting its left and top. For
        // example, x = 300 over a list at left 40 becomes 260. Recursion ends with true on empty
        // space and false on any child that is not a list.
        val childView = rcv.findChildViewUnder(x, y) ?: return true
        if (childView is RecyclerView) {
            return checkCanDismiss(x - childView.left, y - childView.top, childView)
        }
        return false
    }
}
