/*
 * The DialogFragment form of BindingDialog: binding is delegated to IKitBindingUIImpl and the
 * final getUiType calls createBinding with the runtime subclass. With no container, the host
 * Activity's content view is passed, so requireActivity() throws if the fragment is not attached.
 */
package kit.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding
import kit.ui.IKitBindingUI
import kit.ui.UiType
import kit.ui.impl.IKitBindingUIImpl

abstract class BindingDialogFragment<Binding : ViewBinding> :
    KitDialogFragment(), IKitBindingUI<Binding> by IKitBindingUIImpl() {

    final override fun getUiType(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): UiType = createBinding(
            javaClass,
            inflater,
            // 没有容器时使用宿主 Activity 的 content 视图
            container ?: (requireActivity().findViewById<View>(android.R.id.content) as ViewGroup),
            savedInstanceState
    )
}
