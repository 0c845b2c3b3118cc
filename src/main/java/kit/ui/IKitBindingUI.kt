package kit.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding

/**
 * IKitUI 的 View Binding 扩展, 需要是基于 ViewBinding 的 UI 时可以使用
 *
 */
interface IKitBindingUI<Binding : ViewBinding> {

    /**
     * Read hasBinding first when createBinding may not have run yet.
     */
    val mBinding: Binding

    val hasBinding: Boolean

    /**
     * 通过继承的范型获取 ViewBinding 实列并返回 [UiType.Binding]
     * @param cls 泛型持有者的 [Class] 实例
     */
    fun createBinding(
        cls: Class<*>,
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): UiType.Binding

}
