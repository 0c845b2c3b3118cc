/*
 * Binds one play-history row to its item view and switches the row between normal and edit
 * display. adapter() builds a BindingAdapter from this holder class. onBind fills in the text
 * fields from the row, and onEditChange is called separately to choose between the delete label
 * and a selection checkbox.
 */
package kit.player.history

import androidx.core.view.isGone
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import com.google.android.material.checkbox.MaterialCheckBox
import java.text.SimpleDateFormat
import java.util.Locale
import kit.R
import kit.databinding.HolderPlayerHistoryBinding
import kit.ext.createBindingAdapter
import kit.ext.getString
import kit.ext.toHMSFormat
import kit.recyclerview.BindingAdapter
import kit.recyclerview.BindingHolder

class PlayerHistoryHolder(mBinding: HolderPlayerHistoryBinding) :
    BindingHolder<PlayerHistoryTable, HolderPlayerHistoryBinding>(mBinding) {

    companion object {
        fun adapter(): BindingAdapter<PlayerHistoryTable> {
            return createBindingAdapter(PlayerHistoryHolder::class.java)
        }
    }

    override fun onBind(data: PlayerHistoryTable) {
        mBinding.tvTitle.text = data.title
        mBinding.tvMediaId.text = data.mediaId
        // A null updateTimeMs leaves the time text empty. A new formatter is built on each bind,
        // using the default locale.
        mBinding.tvTime.text = data.updateTimeMs?.let {
            SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(it)
        }
        // A null position or duration is passed to the progress string as a null argument.
        mBinding.tvPosition.text =
            getString(
                R.string.player_history_progress,
                data.position?.toHMSFormat(),
                data.duration?.toHMSFormat()
            )
    }

    /**
     * The checkbox state follows select whether or not edit mode is on.
     */
    fun onEditChange(edit: Boolean, select: Boolean) {
        if (select) {
            mBinding.checkbox.checkedState = MaterialCheckBox.STATE_CHECKED
        } else {
            mBinding.checkbox.checkedState = MaterialCheckBox.STATE_UNCHECKED
        }
        // In edit mode the delete label keeps its layout space while hidden; outside edit mode the
        // checkbox is removed from layout.
        if (edit) {
            mBinding.tvDelete.isInvisible = true
            mBinding.checkbox.isVisible = true
        } else {
            mBinding.tvDelete.isVisible = true
            mBinding.checkbox.isGone = true
        }
    }
}
