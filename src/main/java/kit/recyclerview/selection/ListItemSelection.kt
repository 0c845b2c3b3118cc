/*
 * Keeps each item's selection in a map keyed by the data items themselves, and reports changes to
 * listeners and the adapter. Each state change goes through setDataSelect, which writes the map,
 * notifies the adapter with the new state as payload, and calls onSelectedChange. Public entry
 * points then call sendCountChange, which recounts over the adapter's current rows. dataListChange
 * must be called after the adapter's list changes, so that removed items drop out and kept items
 * keep their state. Because items are map keys, equal items share one state and need a stable
 * equals and hashCode.
 */
package kit.recyclerview.selection

import kit.recyclerview.BindingAdapter

/**
 * Description： 通用的选择列表项
 **/
open class ListItemSelection<Data> constructor(override val adapter: BindingAdapter<Data>) :
    IListItemSelection<Data> {
    /**
     * Entering edit mode clears every stored selection, while leaving it keeps the map. Each
     * listener is then told the mode, every row's state and the counts. Counts are computed once
     * before the loop.
     */
    override var isEditModel = false
        set(value) {
            field = value
            if (value) {
                //进入编辑模式的时候，把选中的值=全部设置为未选中的
                for ((key, _) in selectedMap) {
                    selectedMap[key] = false
                }
            }
            val count = getCount()
            // Iterates a copy, so a callback may add or remove listeners.
            // adapter.notifyItemChanged sits inside this loop, so each row is notified once per
            // registered listener.
            listenerList.toList().forEach {
                it.onEditModelChange(value)
                adapter.dataList?.forEachIndexed { index, data ->
                    val select = isSelected(data)
                    it.onSelectedChange(index, select, value)
                    adapter.notifyItemChanged(index, select)
                }
                it.onCount(count.first, count.second, count.third)
            }
        }

    /**
     * 当列表的数据有更新的时候，比如删除的时候
     * 要重新更新选中状态
     */
    override fun dataListChange() {
        // Example: map {A=true, B=false} with the new list [B, C] becomes {B=false, C=false}. A is
        // dropped and C starts unselected.
        val map = selectedMap.toMap()
        selectedMap.clear()
        adapter.dataList?.forEach {
            selectedMap[it] = map[it] ?: false
        }
        sendCountChange()
    }

    /**
     * Counts come from the adapter's rows, so items not yet recorded by dataListChange or a select
     * count as unselected.
     */
    private fun getCount(): Triple<Int, Int, Int> {
        var count = 0
        var selectedCount = 0
        var unSelectedCount = 0
        for (data in adapter.dataList.orEmpty()) {
            count++
            if (isSelected(data)) {
                selectedCount++
            } else {
                unSelectedCount++
            }
        }
        return Triple(count, selectedCount, unSelectedCount)
    }

    private fun sendCountChange() {
        val count = getCount()
        listenerList.toList().forEach {
            it.onCount(count.first, count.second, count.third)
        }
    }

    /**
     * 判断当前数据 是否已被选中
     */
    override fun isSelected(data: Data?): Boolean {
        // Items never recorded in the map, and null, count as unselected.
        return selectedMap[data] ?: false
    }

    override fun selectAll() {
        selectAllList(true)
    }

    override fun unSelectAll() {
        selectAllList(false)
    }

    private val listenerList = arrayListOf<IListItemSelection.Listener>()

    /**
     * 是 全选/全不选
     */
    private fun selectAllList(isSelect: Boolean) {
        // Only rows whose state differs are changed and notified. One count event follows after
        // all rows.
        adapter.dataList?.forEachIndexed { index, data ->
            val select = isSelected(data)
            if (isSelect != select) {
                setDataSelect(index, data, isSelect)
            }
        }
        sendCountChange()
    }

    /**
     * 选中/取消 单个数据
     */
    private fun setDataSelect(index: Int, data: Data, newSelect: Boolean) {
        selectedMap[data] = newSelect
        adapter.notifyItemChanged(index, newSelect)
        listenerList.forEach {
            it.onSelectedChange(index, newSelect, isEditModel)
        }
    }

    override fun setSelect(index: Int, select: Boolean) {
        // An out-of-range index, or a row already in the requested state, produces no map change
        // and no events.
        adapter.dataList?.getOrNull(index)?.let {
            if (select != isSelected(it)) {
                setDataSelect(index, it, select)
                sendCountChange()
            }
        }
    }

    override val selectedList: List<Data>
        get() {
            // Keeps adapter order. Equal items appear once per occurrence, because they share one
            // map entry.
            return adapter.dataList?.filter { isSelected(it) } ?: emptyList()
        }

    override fun addListener(l: IListItemSelection.Listener?) {
        // Null is ignored, and a listener already registered is not added again, so it receives
        // each event once.
        if (l == null) return
        if (!listenerList.contains(l)) {
            listenerList.add(l)
        }
    }

    override fun removeListener(l: IListItemSelection.Listener?) {
        if (l == null) return
        listenerList.remove(l)
    }

    //记录 列表中的数据的选择的状态
    private val selectedMap = HashMap<Data, Boolean>()
}
