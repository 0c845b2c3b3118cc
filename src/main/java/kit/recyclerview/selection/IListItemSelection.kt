/*
 * Declares selection over a BindingAdapter's rows: an edit-mode flag, per-row and all-row
 * selection, the selected rows, and listeners told about mode, row and count changes.
 */
package kit.recyclerview.selection

import kit.recyclerview.BindingAdapter

/**
 * Description：  实现通用的选择的功能
 **/
interface IListItemSelection<Data> {
    val adapter: BindingAdapter<Data>

    var isEditModel: Boolean

    fun dataListChange()

    fun selectAll()

    fun unSelectAll()

    fun setSelect(index: Int, select: Boolean)

    /**
     * 判断当前数据 是否已被选中
     */
    fun isSelected(data: Data?): Boolean

    /**
     * 获取选中的列表
     */
    val selectedList: List<Data>

    fun addListener(l: Listener?)
    fun removeListener(l: Listener?)

    /**
     * Every callback has an empty default body, so a listener overrides only the events it needs.
     */
    interface Listener {
        fun onEditModelChange(editModel: Boolean) {}
        fun onSelectedChange(index: Int, select: Boolean, editModel: Boolean) {}
        fun onCount(count: Int, selectedCount: Int, unSelectedCount: Int) {}
    }
}
