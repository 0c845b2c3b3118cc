package kit.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.core.view.NestedScrollingChild3
import androidx.core.view.NestedScrollingChildHelper
import androidx.core.view.NestedScrollingParent3
import androidx.core.view.NestedScrollingParentHelper
import androidx.core.view.ViewCompat

/**
 * A ConstraintLayout that is both a nested-scrolling parent and child: it takes nested scroll and
 * fling from a scrolling descendant, lets itself act through the open hooks below, and hands the
 * rest on to its own nested-scrolling parent.
 *
 * Order per event: start, scroll and stop run the hook before the parent; pre-scroll runs the
 * hook after the parent unless [selfFirstNestedPreScroll] returns true; pre-fling asks the parent
 * first. The hooks only run for a scroll type that [onStartNestedScrollBeforeParent] accepted.
 * Consumed arrays are shared and cumulative: a hook reads what is already taken from them and adds
 * what it takes itself.
 */
open class NestedSupport : Constraint, NestedScrollingParent3, NestedScrollingChild3 {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    private val parentHelper = NestedScrollingParentHelper(this)
    private val childHelper = NestedScrollingChildHelper(this)

    /** Whether this view itself takes part in the touch and the non-touch nested scroll. */
    private var selfAcceptedTouch = false
    private var selfAcceptedNonTouch = false

    private val preScrollConsumed = IntArray(2)

    init {
        isNestedScrollingEnabled = true
    }

    private fun isSelfAccepted(type: Int) =
        if (type == ViewCompat.TYPE_TOUCH) selfAcceptedTouch else selfAcceptedNonTouch

    private fun setSelfAccepted(type: Int, accepted: Boolean) {
        if (type == ViewCompat.TYPE_TOUCH) selfAcceptedTouch = accepted else selfAcceptedNonTouch = accepted
    }

    //<editor-fold desc="Hooks">

    /**
     * Whether this view takes part in the nested scroll that starts; asked before the parent.
     */
    open fun onStartNestedScrollBeforeParent(child: View, target: View, axes: Int, type: Int): Boolean = true

    /**
     * True lets this view take the pre-scroll before its parent does.
     */
    open fun selfFirstNestedPreScroll(): Boolean = false

    /**
     * Pre-scroll for this view. [consumed] already holds what the parent took (unless
     * [selfFirstNestedPreScroll]); what this view takes is added to it.
     */
    open fun onNestedPreScrollAfterParent(target: View, dx: Int, dy: Int, consumed: IntArray, type: Int) {
    }

    /**
     * The scroll the target left over, offered to this view before the parent. [consumed] holds
     * what is already taken of the unconsumed part; what this view takes is added to it and the
     * rest goes on to the parent.
     */
    open fun onNestedScrollBeforeParent(target: View, dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int, type: Int, consumed: IntArray) {
    }

    /**
     * The nested scroll of [type] ends; called before the parent's is stopped.
     */
    open fun onStopNestedScrollBeforeParent(target: View, type: Int) {
    }

    /**
     * A fling the parent did not take; true claims it so the target does not fling.
     */
    open fun onNestedPreFlingAfterParent(target: View, velocityX: Float, velocityY: Float): Boolean = false

    //</editor-fold>

    //<editor-fold desc="NestedScrollingParent">

    override fun onStartNestedScroll(child: View, target: View, axes: Int, type: Int): Boolean {
        val self = onStartNestedScrollBeforeParent(child, target, axes, type)
        setSelfAccepted(type, self)
        val parent = startNestedScroll(axes, type)
        return self || parent
    }

    override fun onNestedScrollAccepted(child: View, target: View, axes: Int, type: Int) {
        parentHelper.onNestedScrollAccepted(child, target, axes, type)
    }

    override fun onNestedPreScroll(target: View, dx: Int, dy: Int, consumed: IntArray, type: Int) {
        val selfFirst = isSelfAccepted(type) && selfFirstNestedPreScroll()
        if (selfFirst) onNestedPreScrollAfterParent(target, dx, dy, consumed, type)
        val parentConsumed = preScrollConsumed
        parentConsumed[0] = 0
        parentConsumed[1] = 0
        if (dispatchNestedPreScroll(dx - consumed[0], dy - consumed[1], parentConsumed, null, type)) {
            consumed[0] += parentConsumed[0]
            consumed[1] += parentConsumed[1]
        }
        if (!selfFirst && isSelfAccepted(type)) onNestedPreScrollAfterParent(target, dx, dy, consumed, type)
    }

    override fun onNestedScroll(target: View, dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int, type: Int, consumed: IntArray) {
        val consumedX = consumed[0]
        val consumedY = consumed[1]
        if (isSelfAccepted(type)) {
            onNestedScrollBeforeParent(target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type, consumed)
        }
        // What this view took counts as consumed for the parent.
        val selfX = consumed[0] - consumedX
        val selfY = consumed[1] - consumedY
        // The parent gets the true leftover and an empty array, so it does not take off again
        // what [consumed] already holds; what it takes is added after.
        val parentConsumed = preScrollConsumed
        parentConsumed[0] = 0
        parentConsumed[1] = 0
        dispatchNestedScroll(
            dxConsumed + selfX, dyConsumed + selfY,
            dxUnconsumed - consumed[0], dyUnconsumed - consumed[1],
            null, type, parentConsumed
        )
        consumed[0] += parentConsumed[0]
        consumed[1] += parentConsumed[1]
    }

    override fun onNestedScroll(target: View, dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int, type: Int) {
        onNestedScroll(target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type, IntArray(2))
    }

    override fun onStopNestedScroll(target: View, type: Int) {
        parentHelper.onStopNestedScroll(target, type)
        if (isSelfAccepted(type)) {
            setSelfAccepted(type, false)
            onStopNestedScrollBeforeParent(target, type)
        }
        stopNestedScroll(type)
    }

    override fun onStartNestedScroll(child: View, target: View, axes: Int): Boolean =
        onStartNestedScroll(child, target, axes, ViewCompat.TYPE_TOUCH)

    override fun onNestedScrollAccepted(child: View, target: View, axes: Int) =
        onNestedScrollAccepted(child, target, axes, ViewCompat.TYPE_TOUCH)

    override fun onNestedPreScroll(target: View, dx: Int, dy: Int, consumed: IntArray) =
        onNestedPreScroll(target, dx, dy, consumed, ViewCompat.TYPE_TOUCH)

    override fun onNestedScroll(target: View, dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int) =
        onNestedScroll(target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, ViewCompat.TYPE_TOUCH)

    override fun onStopNestedScroll(target: View) = onStopNestedScroll(target, ViewCompat.TYPE_TOUCH)

    override fun onNestedPreFling(target: View, velocityX: Float, velocityY: Float): Boolean {
        if (dispatchNestedPreFling(velocityX, velocityY)) return true
        if (!selfAcceptedTouch) return false
        return onNestedPreFlingAfterParent(target, velocityX, velocityY)
    }

    override fun onNestedFling(target: View, velocityX: Float, velocityY: Float, consumed: Boolean): Boolean =
        dispatchNestedFling(velocityX, velocityY, consumed)

    override fun getNestedScrollAxes(): Int = parentHelper.nestedScrollAxes

    //</editor-fold>

    //<editor-fold desc="NestedScrollingChild">

    override fun setNestedScrollingEnabled(enabled: Boolean) {
        // View's constructor may call this before childHelper is assigned.
        @Suppress("USELESS_CAST")
        (childHelper as NestedScrollingChildHelper?)?.isNestedScrollingEnabled = enabled
    }

    override fun isNestedScrollingEnabled(): Boolean = childHelper.isNestedScrollingEnabled

    override fun startNestedScroll(axes: Int, type: Int): Boolean = childHelper.startNestedScroll(axes, type)

    override fun startNestedScroll(axes: Int): Boolean = startNestedScroll(axes, ViewCompat.TYPE_TOUCH)

    override fun stopNestedScroll(type: Int) = childHelper.stopNestedScroll(type)

    override fun stopNestedScroll() = stopNestedScroll(ViewCompat.TYPE_TOUCH)

    override fun hasNestedScrollingParent(type: Int): Boolean = childHelper.hasNestedScrollingParent(type)

    override fun hasNestedScrollingParent(): Boolean = hasNestedScrollingParent(ViewCompat.TYPE_TOUCH)

    override fun dispatchNestedScroll(dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int, offsetInWindow: IntArray?, type: Int, consumed: IntArray) =
        childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow, type, consumed)

    override fun dispatchNestedScroll(dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int, offsetInWindow: IntArray?, type: Int): Boolean =
        childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow, type)

    override fun dispatchNestedScroll(dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int, offsetInWindow: IntArray?): Boolean =
        dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow, ViewCompat.TYPE_TOUCH)

    override fun dispatchNestedPreScroll(dx: Int, dy: Int, consumed: IntArray?, offsetInWindow: IntArray?, type: Int): Boolean =
        childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow, type)

    override fun dispatchNestedPreScroll(dx: Int, dy: Int, consumed: IntArray?, offsetInWindow: IntArray?): Boolean =
        dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow, ViewCompat.TYPE_TOUCH)

    override fun dispatchNestedFling(velocityX: Float, velocityY: Float, consumed: Boolean): Boolean =
        childHelper.dispatchNestedFling(velocityX, velocityY, consumed)

    override fun dispatchNestedPreFling(velocityX: Float, velocityY: Float): Boolean =
        childHelper.dispatchNestedPreFling(velocityX, velocityY)

    //</editor-fold>
}
