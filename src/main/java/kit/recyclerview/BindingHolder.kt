/*
 * A RecyclerView view holder built around a ViewBinding whose root becomes the item view.
 * Subclasses implement onBind(data), and the window attach and detach events of that view reach
 * two overridable hooks through a single listener.
 */
package kit.recyclerview

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import kit.ext.dp
import kit.ext.sp

abstract class BindingHolder<T, Binding : ViewBinding>(
    val mBinding: Binding,
) : RecyclerView.ViewHolder(mBinding.root) {

    private val itemViewOnAttachStateChangeListener = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {
            onItemViewAttachedToWindow(v)
        }

        override fun onViewDetachedFromWindow(v: View) {
            onItemViewDetachedFromWindow(v)
        }
    }

    init {
        // The listener is registered once, at construction, so the hooks fire on every attach and
        // detach for as long as this holder is recycled, whatever item it currently shows.
        itemView.addOnAttachStateChangeListener(itemViewOnAttachStateChangeListener)
    }

    abstract fun onBind(data: T)

    /**
     * By default position and payloads are ignored and the item is rebound fully, so override this
     * to apply payload-based partial updates.
     */
    open fun onBind(data: T, position: Int, payloads: MutableList<Any>) {
        onBind(data)
    }

    @Deprecated("Deprecated", ReplaceWith("itemView.dp(this)", "kit.ext.dp"))
    val Int.dp: Int
        get() {
            return itemView.dp(this)
        }

    @Deprecated("Deprecated", ReplaceWith("itemView.dp(this)", "kit.ext.dp"))
    val Int.sp: Int
        get() {
            return itemView.resources.sp(this)
        }

    @Deprecated("Deprecated", ReplaceWith("itemView.dp(this)", "kit.ext.dp"))
    val Float.dp: Float
        get() {
            return itemView.dp(this)
        }

    @Deprecated("Deprecated", ReplaceWith("itemView.dp(this)", "kit.ext.dp"))
    val Float.sp: Float
        get() {
            return itemView.sp(this)
        }

    /**
     * Both hooks do nothing unless a subclass overrides them.
     */
    open fun onItemViewAttachedToWindow(itemView: View) {

    }

    open fun onItemViewDetachedFromWindow(itemView: View) {

    }

}
