/*
 * Activity base whose content comes from a view binding: getUiType is sealed and passes the
 * concrete subclass's class and the inflation arguments to createBinding, which comes by
 * delegation from IKitBindingUIImpl.
 */
package kit.activity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding
import kit.ui.IKitBindingUI
import kit.ui.UiType
import kit.ui.impl.IKitBindingUIImpl

abstract class BindingActivity<Binding : ViewBinding> : KitActivity(),
    IKitBindingUI<Binding> by IKitBindingUIImpl() {

    final override fun getUiType(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): UiType {
        return createBinding(this::class.java, inflater, container, savedInstanceState)
    }
}
