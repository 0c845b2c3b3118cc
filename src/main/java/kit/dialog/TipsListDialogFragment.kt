/*
 * A bottom-sliding dialog lists strings, marks one as selected and reports the tapped position.
 * The companion's show fills the shared adapter with item beans and sets its click handler. initUi
 * attaches that adapter to the list, dims the background and lets the cancel label close the
 * dialog with no selection.
 */
package kit.dialog

import android.os.Bundle
import android.view.WindowManager
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.fragment.app.Fragment
import kit.databinding.DialogFragmentTipsListBinding
import kit.ext.onClick
import kit.ext.showDialogFragment
import kit.recyclerview.BindingAdapter
import kit.ext.refreshList
import kit.ext.setOnHolderClickListener

class TipsListDialogFragment : SlideDialogFragment<DialogFragmentTipsListBinding>() {

    companion object {
        /**
         * Shows the list with [selectIndex] marked as selected; a tap on an item passes
         * its position to [select] and closes the dialog.
         */
        fun show(
            fragment: Fragment, title: String, selectIndex: Int, dataList: List<String>,
            select: (Int) -> Unit
        ) {
            fragment.showDialogFragment<TipsListDialogFragment> {
                it.mBinding.tvText.setText(title)
                // Each string becomes a bean whose flag is true only at selectIndex; with
                // selectIndex 1 over ["a","b"], only "b" is marked, and an out-of-range index
                // marks none.
                it.adapter.refreshList(dataList.mapIndexed { index, data ->
                    TipsListItemHolder.Bean(data, index == selectIndex)
                })
                // The holder's adapter position matches the index used to build the beans, so
                // callers can index dataList with it.
                it.adapter.setOnHolderClickListener { holder, _ ->
                    select.invoke(holder.bindingAdapterPosition)
                    it.dismiss()
                }
            }
        }
    }

    /**
     * One adapter field is shared by show's list and click setup and by initUi's view binding.
     */
    private val adapter: BindingAdapter<TipsListItemHolder.Bean> = TipsListItemHolder.adapter()

    override fun initUi(savedInstanceState: Bundle?) {
        super.initUi(savedInstanceState)
        dialog?.window?.apply {
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setDimAmount(0.6f)
        }
        mBinding.list.adapter = adapter
        mBinding.tvCancel.onClick {
            dismiss()
        }
    }

    override val slideDirection: SlideDirection get() = SlideDirection.Bottom

    override fun onApplyWindowInsets(
        insets: WindowInsetsCompat,
        statusBarsHeight: Int,
        navigationBarHeight: Int
    ): WindowInsetsCompat {
        // Padding the root by the navigation bar height keeps the last rows and the cancel label
        // clear of the bar.
        mBinding.root.updatePadding(bottom = navigationBarHeight)
        return super.onApplyWindowInsets(insets, statusBarsHeight, navigationBarHeight)
    }
}
