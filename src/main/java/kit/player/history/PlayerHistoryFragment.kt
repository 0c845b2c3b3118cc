/*
 * Shows the stored playback history as a list: tapping a row opens it in the player, and rows can
 * be deleted one at a time or in batches after a confirmation dialog. initUi wires the adapter,
 * the back button and the selection controls, then initObserver subscribes to the history
 * LiveData. Each emission is diffed into the adapter by mediaId, with the changed row passed along
 * as the payload. Neither delete path edits the adapter directly.
 */
package kit.player.history

import android.os.Bundle
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import androidx.lifecycle.LiveData
import androidx.lifecycle.lifecycleScope
import kit.R
import kit.databinding.FragmentPlayerHistoryBinding
import kit.dialog.TipsDialogFragment
import kit.ext.awaitRefreshList
import kit.ext.delete
import kit.ext.deleteAll
import kit.ext.finishSelf
import kit.ext.loadPlayerHistory
import kit.ext.onClick
import kit.ext.requireData
import kit.ext.setOnHolderClickListener
import kit.fragment.BindingFragment
import kit.player.ui.activity.PlayerActivity
import kit.recyclerview.BindingAdapter
import kit.recyclerview.BindingHolder
import kit.recyclerview.selection.DeleteListItemSelection
import kit.widget.Check
import kotlinx.coroutines.launch

class PlayerHistoryFragment : BindingFragment<FragmentPlayerHistoryBinding>() {
    private val playerHistoryViewModel: PlayerHistoryViewModel by viewModels()

    internal val adapter: BindingAdapter<PlayerHistoryTable> = PlayerHistoryHolder.adapter()
    /**
     * Holds the edit-mode and selection state for the adapter, and routes clicks, batch deletes
     * and checkbox binding back to this fragment.
     */
    private val listItemSelection = object : DeleteListItemSelection<PlayerHistoryTable>(adapter) {
        override fun onItemClick(data: PlayerHistoryTable) {
            // Playback resumes from the position saved on the tapped row.
            PlayerActivity.start(this@PlayerHistoryFragment.requireContext(), data.mediaId, data.title, data.position)
        }

        override fun onDeleteList(selectedList: List<PlayerHistoryTable>) {
            // The whole selected list is deleted in one coroutine, and only after the user
            // confirms.
            TipsDialogFragment.show(
                this@PlayerHistoryFragment,
                getString(R.string.player_title_history_right),
                getString(R.string.player_delete_all_hint),
                getString(R.string.player_download_delete)
            ) { confirm ->
                if (confirm) lifecycleScope.launch { selectedList.deleteAll() }
            }
        }

        override fun onBindEdit(
            holder: BindingHolder<*, *>,
            data: PlayerHistoryTable,
            position: Int,
            payloads: List<Any>
        ) {
            if (holder is PlayerHistoryHolder) {
                // No payload means the item is shown as not selected
                val payload = payloads.lastOrNull() ?: false
                // A Boolean payload is used as the selected state itself. A row payload from
                // changePayload asks the helper whether that row is selected. Any other payload
                // type leaves the holder unchanged.
                if (payload is Boolean) holder.onEditChange(helper.isEditModel, payload)
                if (payload is PlayerHistoryTable) holder.onEditChange(
                    helper.isEditModel,
                    helper.isSelected(payload)
                )
            }
        }

        override fun getCheckBox(holder: BindingHolder<*, *>): Check? {
            // Rows that are not a PlayerHistoryHolder get no checkbox.
            return if (holder is PlayerHistoryHolder) holder.mBinding.checkbox else null
        }
    }
    /**
     * Created on first access, which here is initObserver.
     */
    private val allHistory: LiveData<List<PlayerHistoryTable>> by lazy { loadPlayerHistory() }

    override fun initUi(savedInstanceState: Bundle?) {
        super.initUi(savedInstanceState)
        mBinding.list.emptyHintText = getString(R.string.player_no_play_history)
        mBinding.list.setSimpleAdapter(adapter)
        mBinding.ivBack.onClick { requireActivity().finishSelf() }
        listItemSelection.attachViewList(mBinding.tvDeleteAll, mBinding.tvSelectAll, mBinding.tvDelete)
        // Each row's own tvDelete button finds its data from the holder's current adapter position
        // and asks before deleting that single row.
        adapter.setOnHolderClickListener(viewId = R.id.tvDelete) { holder, _ ->
            delete(adapter.requireData(holder.bindingAdapterPosition))
        }
    }

    internal fun delete(data: PlayerHistoryTable) {
        // A row with a null title still gets the dialog, with no hint text.
        val title = data.title
        TipsDialogFragment.show(
            this,
            getString(R.string.player_delete_hint_title),
            title,
            getString(R.string.player_download_delete)
        ) { confirm ->
            if (confirm) lifecycleScope.launch { data.delete() }
        }
    }

    override fun initObserver() {
        super.initObserver()
        allHistory.observeData(true, ::onHistory)
    }

    private fun onHistory(data: List<PlayerHistoryTable>?) {
        lifecycleScope.launch {
            // Both sizes are read before the refresh. If the size is unchanged, for example 5
            // before and 5 after an update, the list scrolls back to the top. Two null lists also
            // count as equal.
            val oldCount = adapter.dataList?.size
            val newCount = data?.size
            adapter.awaitRefreshList(data, ::areItemSame, ::areContentSame, ::changePayload)
            if (oldCount == newCount) {
                mBinding.list.list.scrollToPosition(0)
            }
        }
        // This is set right away, without waiting for the diff coroutine, so the empty hint tracks
        // the newest data.
        mBinding.list.emptyHintTextView.isVisible = data.isNullOrEmpty()
    }

    /**
     * Identity depends on mediaId alone, while areContentSame compares whole rows with equals.
     */
    internal fun areItemSame(old: PlayerHistoryTable, new: PlayerHistoryTable): Boolean =
        old.mediaId == new.mediaId

    internal fun areContentSame(old: PlayerHistoryTable, new: PlayerHistoryTable): Boolean =
        old == new

    /**
     * The new row becomes the payload that onBindEdit reads to refresh the selection state. Equal
     * rows yield null.
     */
    internal fun changePayload(old: PlayerHistoryTable, new: PlayerHistoryTable): Any? =
        if (old == new) null else new
}
