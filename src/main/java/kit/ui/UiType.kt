package kit.ui

import android.view.View
import androidx.annotation.LayoutRes
import androidx.viewbinding.ViewBinding

/**
 * Sealed, so createView's when covers every kind; its else branch only catches a null from
 * getUiType.
 */
sealed interface UiType {
    /**
     * 为 binding 的 view
     *
     * @param binding 基于 ViewBinding 的 view 实例
     */
    class Binding(val binding: ViewBinding) : UiType
    /**
     * 直接 view 实例
     *
     * @param view 任意需要直接 add 进 parent 的 view
     */
    class ViewInstance(val view: View) : UiType

    /**
     * 通过 LayoutResId 填充
     *
     * @param resId 填充的LayoutRes
     */
    class LayoutResId(@LayoutRes val resId: Int) : UiType

}
