/*
 * Builds the dialog's UI from a ViewBinding. Binding behaviour is delegated to IKitBindingUIImpl,
 * and getUiType is final, so every subclass builds its UiType through createBinding with its own
 * runtime class.
 */
package kit.dialog

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding
import kit.R
import kit.ui.IKitBindingUI
import kit.ui.UiType
import kit.ui.impl.IKitBindingUIImpl

abstract class BindingDialog<Binding : ViewBinding>(
    context: Context,
    theme: Int = R.style.KitDialogStyle
) : KitDialog(context, theme),
    IKitBindingUI<Binding> by IKitBindingUIImpl() {
    final override fun getUiType(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): UiType = createBinding(javaClass, inflater, container, savedInstanceState)
}
