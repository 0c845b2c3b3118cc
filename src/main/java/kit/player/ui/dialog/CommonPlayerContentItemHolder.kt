/*
 * Renders one text entry of the content grid and exposes the adapter factory that
 * CommonPlayerContentHolder uses. An entry is highlighted when its own adapter position equals the
 * select index stored in its bean.
 */
package kit.player.ui.dialog

import kit.R
import kit.databinding.HolderCommonPlayerContentItemBinding
import kit.ext.createBindingAdapter
import kit.ext.getColor
import kit.recyclerview.BindingAdapter
import kit.recyclerview.BindingHolder

class CommonPlayerContentItemHolder(
    mBinding: HolderCommonPlayerContentItemBinding
) : BindingHolder<CommonPlayerContentItemHolder.Bean, HolderCommonPlayerContentItemBinding>(mBinding) {

    companion object {
        fun adapter(): BindingAdapter<Bean> = createBindingAdapter(CommonPlayerContentItemHolder::class.java)
    }

    override fun onBind(data: Bean) {
        // For example, if select is 2, only the holder at position 2 turns primary and all others
        // turn white.
        if (data.select == this.bindingAdapterPosition) {
            mBinding.root.setTextColor(
                getColor(
                    R.color.primary
                )
            )
        } else {
            mBinding.root.setTextColor(
                getColor(
                    android.R.color.white
                )
            )
        }
        mBinding.root.text = data.text
    }

    data class Bean(
        val text: String,
        val select: Int
    )
}
