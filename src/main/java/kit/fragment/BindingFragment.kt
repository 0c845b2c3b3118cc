/*
 * Supports fragments whose UI is a view binding: getUiType passes the fragment's runtime class and
 * inflation arguments to createBinding from the delegated IKitBindingUIImpl.
 */
package kit.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding
import kit.ui.IKitBindingUI
import kit.ui.UiType
import kit.ui.impl.IKitBindingUIImpl

/**
 * Each fragment instance gets its own new IKitBindingUIImpl for the delegated binding methods.
 */
abstract class BindingFragment<Binding : ViewBinding> : KitFragment(),
    IKitBindingUI<Binding> by IKitBindingUIImpl() {

    /**
     * Final, so subclasses cannot change how the binding is built.
     */
    final override fun getUiType(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): UiType {
        // javaClass is the concrete subclass at runtime, not BindingFragment itself.
        return createBinding(
            javaClass,
            inflater,
            container,
            savedInstanceState
        )
    }
}
