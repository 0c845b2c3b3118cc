/*
 * Base dialog fragment that creates its dialog as a KitDialog and exposes the dialog's window.
 * Once the view exists, it runs subclass setup through createView, initUi, initObserver and
 * initData. It also provides LiveData observe helpers that are bound to the view lifecycle.
 * Deprecated dp and sp properties delegate to kit.ext using the fragment's resources.
 */
package kit.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import kit.ext.dp
import kit.ext.observeData
import kit.ext.observeError
import kit.ext.observeRunning
import kit.ext.observeSuccess
import kit.ext.sp
import kit.livedata.StateLiveData
import kit.ui.IKitUI

abstract class KitDialogFragment : AppCompatDialogFragment(), IKitUI {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return KitDialog(requireContext())
    }

    /**
     * Throws IllegalStateException when the dialog has no window; requireDialog throws first if no
     * dialog has been created yet.
     */
    open fun requireWindow(): Window {
        return requireDialog().window ?: throw IllegalStateException(
            "DialogFragment $this does not have a Window.",
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = createView(inflater, container, savedInstanceState)

    /**
     * All three setup steps run only after the view exists, so viewLifecycleOwner is available to
     * the helpers below. Observers are registered in initObserver before initData runs.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUi(savedInstanceState)
        initObserver()
        initData()
    }

    @Deprecated("Deprecated", ReplaceWith("itemView.dp(this)", "kit.ext.dp"))
    val Float.dp: Float get() = resources.dp(this)

    @Deprecated("Deprecated", ReplaceWith("itemView.dp(this)", "kit.ext.dp"))
    val Int.dp: Int get() = resources.dp(this)

    @Deprecated("Deprecated", ReplaceWith("itemView.dp(this)", "kit.ext.dp"))
    val Float.sp: Float get() = resources.sp(this)

    @Deprecated("Deprecated", ReplaceWith("itemView.dp(this)", "kit.ext.dp"))
    val Int.sp: Int get() = resources.sp(this)

    /**
     * Each helper passes viewLifecycleOwner to the kit.ext function of the same name, so it must
     * be called while the fragment has a view, for example from initObserver. Reading
     * viewLifecycleOwner before onCreateView or after onDestroyView throws.
     */
    fun <T, Data : LiveData<T>> Data.observeData(
        isObserver: Boolean = true,
        observer: Observer<T>,
    ): Pair<Data, Observer<T>> {
        return observeData(viewLifecycleOwner, isObserver, observer)
    }

    fun <T, Data : LiveData<StateLiveData.State<T>>> Data.observeSuccess(
        isObserver: Boolean = true,
        observer: (T) -> Unit,
    ) =
        observeSuccess(viewLifecycleOwner, isObserver, observer)

    fun <T, Data : LiveData<StateLiveData.State<T>>> Data.observeError(
        isObserver: Boolean = true,
        observer: (Throwable, T?) -> Unit,
    ) = observeError(viewLifecycleOwner, isObserver, observer)

    fun <T, Data : LiveData<StateLiveData.State<T>>> Data.observeRunning(
        isObserver: Boolean = true,
        observer: (T?) -> Unit,
    ) = observeRunning(viewLifecycleOwner, isObserver, observer)
}
