/*
 * Base fragment that builds its view through IKitUI. onCreateView returns whatever createView
 * gives. Once the view exists, onViewCreated runs initUi, then initObserver, then initData. Its
 * LiveData helpers pass viewLifecycleOwner to the kit.ext observe functions, so each observer is
 * bound to the view's lifecycle rather than the fragment's. The deprecated dp and sp properties
 * convert values using the fragment's resources.
 */
package kit.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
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

abstract class KitFragment : Fragment(), IKitUI {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // If createView returns null, the fragment has no view and onViewCreated is not called.
        return createView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initUi runs before initObserver, so observer callbacks that touch views find them
        // already set up.
        initUi(savedInstanceState)
        initObserver()
        initData()
    }

    /**
     * Fragment.resources calls requireContext, so reading any of these four properties before the
     * fragment is attached throws IllegalStateException.
     */
    @Deprecated("Deprecated", ReplaceWith("itemView.dp(this)", "kit.ext.dp"))
    val Int.dp: Int
        get() = resources.dp(this)
    @Deprecated("Deprecated", ReplaceWith("itemView.dp(this)", "kit.ext.dp"))
    val Float.dp: Float
        get() = resources.dp(this)
    @Deprecated("Deprecated", ReplaceWith("itemView.dp(this)", "kit.ext.dp"))
    val Int.sp: Int
        get() = resources.sp(this)
    @Deprecated("Deprecated", ReplaceWith("itemView.dp(this)", "kit.ext.dp"))
    val Float.sp: Float
        get() = resources.sp(this)


    /**
     * viewLifecycleOwner throws IllegalStateException outside the view's lifetime, that is before
     * onCreateView returns or after onDestroyView. Call these helpers only while the view exists,
     * for example from initObserver. The isObserver flag and the returned pair come straight from
     * the kit.ext function of the same name.
     */
    fun <T, Data : LiveData<T>> Data.observeData(
        isObserver: Boolean = true,
        observer: Observer<T>,
    ): Pair<Data, Observer<T>> {
        return this.observeData(this@KitFragment.viewLifecycleOwner, isObserver, observer)
    }

    /**
     * This and the next two helpers differ only in the callback type handed to the kit.ext
     * function with the same name.
     */
    fun <T, Data : LiveData<StateLiveData.State<T>>> Data.observeSuccess(
        isObserver: Boolean = true,
        observer: (T) -> Unit,
    ): Pair<Data, Observer<StateLiveData.State<T>>> {
        return this.observeSuccess(this@KitFragment.viewLifecycleOwner, isObserver, observer)
    }

    fun <T, Data : LiveData<StateLiveData.State<T>>> Data.observeError(
        isObserver: Boolean = true,
        observer: (Throwable, T?) -> Unit,
    ): Pair<Data, Observer<StateLiveData.State<T>>> {
        return this.observeError(this@KitFragment.viewLifecycleOwner, isObserver, observer)
    }

    fun <T, Data : LiveData<StateLiveData.State<T>>> Data.observeRunning(
        isObserver: Boolean = true,
        observer: (T?) -> Unit,
    ): Pair<Data, Observer<StateLiveData.State<T>>> {
        return this.observeRunning(this@KitFragment.viewLifecycleOwner, isObserver, observer)
    }
}
