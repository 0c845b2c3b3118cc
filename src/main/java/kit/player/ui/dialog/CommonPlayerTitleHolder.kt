/*
 * Binds a title row by setting the received string directly as its root view's text.
 */
package kit.player.ui.dialog

import kit.databinding.HolderCommonPlayerTitleBinding
import kit.recyclerview.BindingHolder

class CommonPlayerTitleHolder(
    mBinding: HolderCommonPlayerTitleBinding
) : BindingHolder<String, HolderCommonPlayerTitleBinding>(mBinding) {

    override fun onBind(data: String) {
        mBinding.root.text = data
    }
}
