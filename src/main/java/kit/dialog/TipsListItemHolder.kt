/*
 * Displays one selectable text row: each bound Bean sets the root view's text, and its select flag
 * picks between the primary and onSurface colours; the companion builds the matching list adapter.
 */
package kit.dialog

import kit.R
import kit.databinding.HolderTipsListItemBinding
import kit.ext.createBindingAdapter
import kit.ext.getColor
import kit.recyclerview.BindingAdapter
import kit.recyclerview.BindingHolder

class TipsListItemHolder(mBinding: HolderTipsListItemBinding) :
    BindingHolder<TipsListItemHolder.Bean, HolderTipsListItemBinding>(mBinding) {

    override fun onBind(data: Bean) {
        mBinding.root.text = data.text

        // Both branches set the colour, because holders are reused and a recycled row would
        // otherwise keep the colour of an earlier bean.
        if (data.select) {
            mBinding.root.setTextColor(
                getColor(
                    R.color.primary
                )
            )
        } else {
            mBinding.root.setTextColor(
                getColor(R.color.onSurface)
            )
        }
    }

    companion object {
        fun adapter(): BindingAdapter<Bean> {
            return createBindingAdapter(TipsListItemHolder::class.java)
        }
    }

    data class Bean(val text: String, val select: Boolean)
}
