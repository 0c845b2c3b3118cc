/*
 * Shows one section of a player dialog as a nested grid of text items. Each bind replaces the
 * grid's layout manager with one whose column count comes from the bean, and swaps the adapter's
 * list. It then picks how to notify the adapter: a range removal when the new list is empty, a
 * range insertion when the old one was empty, otherwise a DiffUtil diff based on equality. Finally
 * it scrolls to the selected index.
 */
package kit.player.ui.dialog

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import kit.databinding.HolderCommonPlayerContentBinding
import kit.recyclerview.BindingAdapter
import kit.recyclerview.BindingHolder

class CommonPlayerContentHolder(
    mBinding: HolderCommonPlayerContentBinding
) : BindingHolder<CommonPlayerContentHolder.Bean, HolderCommonPlayerContentBinding>(mBinding) {

    data class Bean(
        val position: Int,
        var itemCount: Int,
        val dataList: List<CommonPlayerContentItemHolder.Bean>
    )

    val adapter: BindingAdapter<CommonPlayerContentItemHolder.Bean> =
        CommonPlayerContentItemHolder.adapter()

    init {
        /**
         * The adapter is attached once per holder, and onBind only replaces its list, so one
         * adapter instance serves every bean bound to this holder.
         */
        mBinding.root.adapter = this.adapter
    }

    override fun onBind(data: Bean) {
        // itemCount becomes the span count, so it must be at least 1 because GridLayoutManager
        // rejects smaller values.
        mBinding.root.layoutManager =
            GridLayoutManager(
                itemView.context,
                data.itemCount
            )
        val newList = data.dataList
        // toList copies the previous contents before the assignment below, so the diff still sees
        // the old items after the adapter's list is replaced.
        val oldList = this.adapter.dataList?.toList()
        this.adapter.dataList = newList
        val oldListCount = oldList?.size ?: 0
        // A diff is only computed when both the old and the new list have items
        val diffUtilCb: DiffUtil.Callback? = if (newList.isEmpty()) {
            // For example, 4 old items and an empty new list give notifyItemRangeRemoved(0, 4);
            // with no previous list the count is 0.
            this.adapter.notifyItemRangeRemoved(0, oldListCount)
            null
        } else {
            val newListCount = newList.size
            if (oldList.isNullOrEmpty()) {
                this.adapter.notifyItemRangeInserted(0, newListCount)
                null
            } else {
                object : DiffUtil.Callback() {
                    override fun getOldListSize(): Int {
                        return oldListCount
                    }

                    override fun getNewListSize(): Int {
                        return newListCount
                    }

                    /**
                     * Data-class equality compares both text and select, so an item whose select
                     * value changed is matched as a removal plus an insertion.
                     */
                    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                        return oldList[oldItemPosition] == newList[newItemPosition]
                    }

                    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                        return oldList[oldItemPosition] == newList[newItemPosition]
                    }

                    override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any? {
                        val oldItem = oldList[oldItemPosition]
                        val newItem = newList[newItemPosition]
                        return if (oldItem != newItem) {
                            newItem
                        } else {
                            null
                        }
                    }
                }
            }
        }
        if (diffUtilCb != null) {
            DiffUtil.calculateDiff(diffUtilCb)
                .dispatchUpdatesTo(this.adapter)
        }
        // Every item carries the same selected index, so the first item's select is read as the
        // scroll target; an empty list scrolls to 0.
        val select = data.dataList.firstOrNull()?.select ?: 0
        mBinding.root.scrollToPosition(select)
    }
}
