/*
 * Keeps the ViewBinding made by createBinding and returns it wrapped as UiType.Binding; mBinding
 * throws until createBinding has run, and hasBinding reports whether it has.
 */
package kit.ui.impl

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding
import kit.ext.getActualType
import kit.ext.newInstance
import kit.ui.IKitBindingUI
import kit.ui.UiType

/**
 * Binding 的扩展, 需要是基于 ViewBinding 的 UI 时可以使用，使用详情与 IKitUI 一致，但 Binding 已被封装仅持有 binding 属性
 */
open class IKitBindingUIImpl<Binding: ViewBinding>: IKitBindingUI<Binding>  {

    private var _binding: Binding? = null
    /**
     * Throws IllegalArgumentException instead of returning null, so check hasBinding first when
     * the call order is uncertain.
     */
    override val mBinding: Binding
        get() = _binding ?: throw IllegalArgumentException("please call [createBinding] first")

    override val hasBinding: Boolean
        get() = _binding != null

    override fun createBinding(
        cls: Class<*>,
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): UiType.Binding {
        val vbCls = cls.getActualType<Binding>(0)
        return vbCls.newInstance<Binding>(inflater, container).also {
            // Stored before wrapping, so mBinding works as soon as createBinding returns.
            _binding = it
        }.let {
            UiType.Binding(it)
        }
    }

}
