/*
 * Wires a ListItemSelection to an edit toggle, a select-all view and a delete view, and to each
 * created row holder, so a list can enter edit mode, select rows and hand the chosen rows to
 * onDeleteList. attachViewList registers a selection listener that swaps labels and visibility on
 * mode changes, and swaps the select-all action between select-all and unselect-all on count
 * changes. It then routes checkbox changes and row clicks to helper.setSelect. Subclasses supply
 * the checkbox, the per-bind edit drawing, item clicks and deletion. attachViewList ends by
 * setting edit mode to false, so the views start in the non-edit state.
 */
package kit.recyclerview.selection

import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import com.google.android.material.checkbox.MaterialCheckBox
import kit.R
import kit.ext.onClick
import kit.ext.setEnableWithAlpha
import kit.recyclerview.BindingAdapter
import kit.recyclerview.BindingHolder
import kit.widget.Check

/**
 * Description： 实现通用的删除列表中的选择刪除功能
 **/
abstract class DeleteListItemSelection<Data>(
    val adapter: BindingAdapter<Data>
) {
    /**
     * Holds all selection state; every view callback below reads or changes it, so subclasses
     * should use it instead of tracking selection themselves.
     */
    val helper = ListItemSelection(adapter)

    fun attachViewList(editView: TextView, selectAllView: TextView, deleteView: TextView) {
        helper.addListener(object : IListItemSelection.Listener {
            override fun onEditModelChange(editModel: Boolean) {
                if (editModel) {
                    editView.setText(R.string.player_history_cancel)
                    selectAllView.isVisible = true
                    deleteView.isVisible = true
                } else {
                    editView.setText(R.string.player_history_edit)
                    selectAllView.isVisible = false
                    deleteView.isVisible = false
                }
            }

            // With 3 rows of which 3 are selected, the view offers unselect-all. With 0 rows,
            // selectedCount equals count (0 == 0), so the unselect label is shown while the view
            // is disabled.
            override fun onCount(count: Int, selectedCount: Int, unSelectedCount: Int) {
                deleteView.setEnableWithAlpha(selectedCount > 0)
                selectAllView.setEnableWithAlpha(count > 0)
                if (selectedCount == count) {
                    selectAllView.setText(R.string.player_history_unselect_all)
                    // The click action is bound again each time the counts are reported, so it
                    // follows the current selected count.
                    selectAllView.onClick(null, this@DeleteListItemSelection::onClickUnSelectAll)
                } else {
                    selectAllView.setText(R.string.player_history_select_all)
                    selectAllView.onClick(null, this@DeleteListItemSelection::onClickSelectAll)
                }
            }
        })
        editView.onClick {
            helper.isEditModel = !helper.isEditModel
        }

        deleteView.onClick {
            onDeleteList(helper.selectedList)
        }
        // Listeners are attached once per holder and read bindingAdapterPosition when the event
        // fires, so a recycled or moved holder acts on its current row.
        adapter.addOnHolderCreatedListener {
            val checkBox = getCheckBox(it)
            // The checked state selects the row; every other state deselects it.
            checkBox?.addOnCheckedStateChangedListener { _, state ->
                if (state == MaterialCheckBox.STATE_CHECKED) {
                    // A checkbox redrawn during a bind also lands here, but setSelect does nothing
                    // when the state is unchanged, so no further events follow.
                    helper.setSelect(it.bindingAdapterPosition, true)
                } else {
                    helper.setSelect(it.bindingAdapterPosition, false)
                }
            }
            it.itemView.onClick { _ ->
                val dataList = adapter.dataList
                // An out-of-range position, such as -1, makes getOrNull return null, and the click
                // is ignored.
                val data = dataList?.getOrNull(it.bindingAdapterPosition) ?: return@onClick
                if (helper.isEditModel) {
                    helper.setSelect(it.bindingAdapterPosition, !helper.isSelected(data))
                } else {
                    onItemClick(data)
                }
            }
        }
        // Runs after every bind, including the payload binds that the helper triggers with the
        // row's new selected state.
        adapter.addOnAfterBindHolderListener(this::onBindEdit)

        // Keeps the selection map in step with the adapter's rows after items are added or
        // removed.
        adapter.addOnDataListChangeListener { _, _ ->
            helper.dataListChange()
        }
        // Fires onEditModelChange and onCount right away, so the listener registered above sets
        // the initial labels, visibility and enabled states.
        helper.isEditModel = false
    }

    abstract fun onItemClick(data: Data)

    abstract fun onDeleteList(selectedList: List<Data>)

    abstract fun onBindEdit(
        holder: BindingHolder<*, *>, data: Data, position: Int, payloads: List<Any>
    )

    /**
     * Returning null leaves row clicks in edit mode as the only way to select that row.
     */
    abstract fun getCheckBox(holder: BindingHolder<*, *>): Check?

    private fun onClickSelectAll(view: View) {
        helper.selectAll()
    }

    private fun onClickUnSelectAll(view: View) {
        helper.unSelectAll()
    }
}
