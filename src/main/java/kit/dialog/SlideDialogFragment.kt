/*
 * Dialog fragment whose content can be dragged away and dismissed. The view from
 * BindingDialogFragment is wrapped in SlideLayout, which handles nested scrolling from the content
 * and moves the dialog window's decor view by half the dragged distance. The dialog is dismissed
 * when a released drag passes 30% of the decor's size or ends in a fast fling. slideDirection
 * chooses the window enter animation, which edge SlideLayout consumes, and how the drag is
 * measured on release. Window insets from the KitDialog are forwarded to an overridable hook.
 */
package kit.dialog

import android.content.Context
import android.app.Dialog
import android.os.Bundle
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.viewbinding.ViewBinding
import kit.R
import kit.widget.NestedConsumed

open class SlideDialogFragment<Binding : ViewBinding> : BindingDialogFragment<Binding>() {
    sealed interface SlideDirection {
        data object Top : SlideDirection

        data object Bottom : SlideDirection

        data object Start : SlideDirection

        data object End : SlideDirection
    }

    open val slideDirection: SlideDirection get() = SlideDirection.Bottom

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // This anonymous KitDialog forwards its inset callback to the fragment, so subclasses
        // override onApplyWindowInsets below instead of subclassing the dialog.
        return object : KitDialog(requireContext()) {
            override fun onApplyWindowInsets(
                insets: WindowInsetsCompat,
                statusBarsHeight: Int,
                navigationBarHeight: Int,
            ): WindowInsetsCompat {
                return this@SlideDialogFragment.onApplyWindowInsets(
                    insets, statusBarsHeight, navigationBarHeight
                )
            }
        }
    }

    /**
     * By default the insets are returned unchanged.
     */
    open fun onApplyWindowInsets(
        insets: WindowInsetsCompat,
        statusBarsHeight: Int,
        navigationBarHeight: Int,
    ): WindowInsetsCompat {
        return insets
    }

    /**
     * Returns null and adds no wrapper when the base view is null. The root's layout params and
     * background move to the SlideLayout, so the wrapper takes the root's place and only the
     * wrapper draws the background.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = super.onCreateView(inflater, container, savedInstanceState) ?: return null
        val parent = SlideLayout(inflater.context)
        parent.layoutParams = root.layoutParams
        parent.background = root.background
        root.background = null
        parent.addView(root)
        return parent
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The when has no else branch, so adding a SlideDirection case requires a matching
        // animation style here.
        requireWindow().setWindowAnimations(
            when (slideDirection) {
                SlideDirection.Bottom -> R.style.PopupWindowBottomIn
                SlideDirection.End -> R.style.PopupWindowEndIn
                SlideDirection.Start -> R.style.PopupWindowStartIn
                SlideDirection.Top -> R.style.PopupWindowTopIn
            }
        )
    }

    private inner class SlideLayout : NestedConsumed {
        constructor(context: Context) : super(context)

        constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

        constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

        /**
         * Exactly one edge flag is set, the one opposite slideDirection: Bottom enables
         * supportConsumedTop, and Start enables supportConsumedEnd. slideDirection is read once
         * here, when onCreateView builds the layout.
         */
        init {
            supportConsumedTop = slideDirection == SlideDirection.Bottom
            supportConsumedBottom = slideDirection == SlideDirection.Top
            supportConsumedEnd = slideDirection == SlideDirection.Start
            supportConsumedStart = slideDirection == SlideDirection.End
        }

        /**
         * The decor view is looked up on each use because the dialog or its window may be gone;
         * every handler below does nothing when it is null.
         */
        private val targetView get() = dialog?.window?.decorView

        override fun onStartNestedScrollBeforeParent(
            child: View,
            target: View,
            axes: Int,
            type: Int,
        ): Boolean {
            // New nested scrolls are refused after dismissSelf has disabled scrolling, for
            // non-touch (fling) scrolls, and when there is no decor view.
            if (!isNestedScrollingEnabled) return false
            if (type == ViewCompat.TYPE_NON_TOUCH) return false
            targetView ?: return false

            return super.onStartNestedScrollBeforeParent(child, target, axes, type)
        }

        override fun onSelfConsumedUpdate(
            lastTotalX: Int,
            totalX: Int,
            lastTotalY: Int,
            totalY: Int,
            target: View,
            type: Int,
            byAnim: Boolean,
        ) {
            val targetView = targetView ?: return
            // A non-touch update is ignored while the decor is still at rest, so a fling alone
            // never starts moving it. Once a drag has moved the decor, such updates still apply.
            if (type == ViewCompat.TYPE_NON_TOUCH
                && targetView.translationY == 0f
                && targetView.translationX == 0f
            ) return

            // The dialog follows the drag at half speed
            targetView.translationX = -totalX.toFloat() / 2
            // The sign is inverted: a totalY of -200 gives a translationY of 100, moving the decor
            // 100 pixels down.
            targetView.translationY = -totalY.toFloat() / 2
        }

        override fun onStopSelfConsumed(target: View, type: Int) {
            val targetView = targetView ?: return
            val value: Float
            val size: Int
            // value is the translation toward slideDirection, positive when the decor moved that
            // way. For Bottom with a height of 800 and a translationY of 300, off is 0.375, which
            // is above 0.3, so the dialog is dismissed.
            when (slideDirection) {
                SlideDirection.Top -> {
                    value = -targetView.translationY
                    size = targetView.height
                }
                SlideDirection.Bottom -> {
                    value = targetView.translationY
                    size = targetView.height
                }
                SlideDirection.Start -> {
                    value = -targetView.translationX
                    size = targetView.width
                }
                SlideDirection.End -> {
                    value = targetView.translationX
                    size = targetView.width
                }
            }
            // Dismiss once dragged past 30% of the dialog's size
            if (size != 0) {
                val off = value / size
                if (off > 0.3f) {
                    dismissSelf()
                    return
                }
            }
            // This is reached when the size is zero, as before layout, or when the drag stays at
            // or below 30%. The dialog stays open and the base class handles the release.
            super.onStopSelfConsumed(target, type)
        }

        override fun onNestedPreFlingAfterParent(
            target: View,
            velocityX: Float,
            velocityY: Float,
        ): Boolean {
            // A fast fling in the direction already dragged dismisses the dialog
            val minVelocity = 2000f
            // Vertical checks run before horizontal ones, and slideDirection is ignored. A
            // velocity beyond 2000 in either sign dismisses when the consumed amount on that axis
            // has the same sign, for example a velocityY of 2500 with a selfConsumedY of 40.
            // Returning true reports the fling as handled.
            when {
                velocityY < -minVelocity && selfConsumedY < 0 -> {
                    dismissSelf()
                    return true
                }

                velocityY > minVelocity && selfConsumedY > 0 -> {
                    dismissSelf()
                    return true
                }

                velocityX < -minVelocity && selfConsumedX < 0 -> {
                    dismissSelf()
                    return true
                }

                velocityX > minVelocity && selfConsumedX > 0 -> {
                    dismissSelf()
                    return true
                }
            }
            return super.onNestedPreFlingAfterParent(target, velocityX, velocityY)
        }

        /**
         * Nested scrolling is disabled first, so onStartNestedScrollBeforeParent rejects any new
         * drag during dismissal. cancelAnim is then called before the fragment is dismissed.
         */
        private fun dismissSelf() {
            isNestedScrollingEnabled = false
            cancelAnim()
            dismiss()
        }
    }
}
