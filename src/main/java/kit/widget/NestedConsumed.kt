/*
 * A nested-scrolling container that absorbs part of the scroll into its own offsets, selfConsumedX
 * and selfConsumedY, and shows them by translating every child by the negated offset. When the
 * scrolling child leaves some distance unused in an enabled direction, an offset starts from zero.
 * While an offset is nonzero, pre-scroll feeds the remaining delta into it, stopping at zero.
 * Every change goes through dispatchSelfConsumed, which records the previous totals and calls
 * onSelfConsumedUpdate. When nested scrolling stops, a 320 ms animator brings both offsets back to
 * zero.
 */
package kit.widget

import android.annotation.SuppressLint
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.core.view.ViewCompat
import kotlin.math.roundToInt

/**
 * DESC: 自身尝试消化滑动
 */
@SuppressLint("Recycle")
open class NestedConsumed : NestedSupport {

    open var selfConsumedX = 0
    open var selfConsumedY = 0

    /**
     * Each flag lets an offset start from unused scroll in one direction: Top for negative dy,
     * Bottom for positive dy, Start for negative dx, End for positive dx.
     */
    open var supportConsumedTop = true
    open var supportConsumedBottom = true
    open var supportConsumedStart = true
    open var supportConsumedEnd = true

    /**
     * Totals as of the last dispatch; dispatchSelfConsumed compares against them to skip unchanged
     * updates and hands them to listeners as the previous values.
     */
    private var lastSelfConsumedX = 0
    private var lastSelfConsumedY = 0

    /**
     * One animator is reused for every return to rest, and animToFinish replaces its listeners
     * each time.
     */
    private val stopNestedScrollAnim = createAnim()

    var onSelfConsumedUpdateListener: ((lastTotalX: Int, totalX: Int, lastTotalY: Int, totalY: Int, target: View, type: Int, byAnim: Boolean) -> Unit)? =
        null

    open val isNestedAnimRunning get() = stopNestedScrollAnim.isRunning

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onStartNestedScrollBeforeParent(child: View, target: View, axes: Int, type: Int): Boolean {
        if (!onStartSelfConsumed(child, target, axes, type)) return false
        return super.onStartNestedScrollBeforeParent(child, target, axes, type)
    }

    override fun onNestedScrollAccepted(child: View, target: View, axes: Int, type: Int) {
        // Accepting a new nested scroll stops a running return animation, so the gesture continues
        // from the current offset.
        cancelAnim()
        super.onNestedScrollAccepted(child, target, axes, type)
    }

    override fun selfFirstNestedPreScroll(): Boolean {
        // True while either axis holds an offset.
        return selfConsumedX != 0 || selfConsumedY != 0
    }

    override fun onNestedPreScrollAfterParent(target: View, dx: Int, dy: Int, consumed: IntArray, type: Int) {
        super.onNestedPreScrollAfterParent(target, dx, dy, consumed, type)

        // Only the part the parent left unconsumed is offered. Because calculateSelfConsumed gives
        // 0 at a zero offset, pre-scroll never starts an offset; it only moves an existing one.
        calculateSelfConsumed(dx - consumed[0], selfConsumedX)
            .let { getPreSelfConsumedX(lastSelfConsumedX, selfConsumedX, it) }
            .also {
                selfConsumedX += it
                consumed[0] += it
            }
        calculateSelfConsumed(dy - consumed[1], selfConsumedY)
            .let { getPreSelfConsumedY(lastSelfConsumedY, selfConsumedY, it) }
            .also {
                selfConsumedY += it
                consumed[1] += it
            }
        dispatchSelfConsumed(target, type, false)
    }

    override fun onNestedScrollBeforeParent(target: View, dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int, type: Int, consumed: IntArray) {
        super.onNestedScrollBeforeParent(target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type, consumed)

        val unconsumedX = dxUnconsumed - consumed[0]
        // An offset begins only from zero and only with overflow the child could not use. After
        // that, further movement comes through pre-scroll.
        if (supportConsumedStart && unconsumedX < 0 && selfConsumedX == 0) {
            val consumedX = getSelfConsumedX(lastSelfConsumedX, selfConsumedX, unconsumedX)
            selfConsumedX += consumedX
            consumed[0] += consumedX
        }
        if (supportConsumedEnd && unconsumedX > 0 && selfConsumedX == 0) {
            val consumedX = getSelfConsumedX(lastSelfConsumedX, selfConsumedX, unconsumedX)
            selfConsumedX += consumedX
            consumed[0] += consumedX
        }
        val unconsumedY = dyUnconsumed - consumed[1]
        if (supportConsumedTop && unconsumedY < 0 && selfConsumedY == 0) {
            val consumedY = getSelfConsumedY(lastSelfConsumedY, selfConsumedY, unconsumedY)
            selfConsumedY += consumedY
            consumed[1] += consumedY
        }
        if (supportConsumedBottom && unconsumedY > 0 && selfConsumedY == 0) {
            val consumedY = getSelfConsumedY(lastSelfConsumedY, selfConsumedY, unconsumedY)
            selfConsumedY += consumedY
            consumed[1] += consumedY
        }
        dispatchSelfConsumed(target, type, false)
    }

    override fun onStopNestedScrollBeforeParent(target: View, type: Int) {
        super.onStopNestedScrollBeforeParent(target, type)
        onStopSelfConsumed(target, type)
    }

    /**
     * Example: with selfConsumed 30, an off of -10 gives 20, the same sign, so all -10 is taken.
     * An off of -50 would give -20, which crosses zero, so -30 is returned and the offset lands
     * exactly on 0.
     */
    private fun calculateSelfConsumed(off: Int, selfConsumed: Int): Int {
        if (selfConsumed == 0) return 0
        val newSelfConsumed = selfConsumed + off
        // 符号相同 表示未越过零点 偏移可全部消化
        if (newSelfConsumed * selfConsumed >= 0) return off
        return -selfConsumed
    }

    private fun dispatchSelfConsumed(target: View, type: Int, byAnim: Boolean) {
        val totalX = selfConsumedX
        val totalY = selfConsumedY
        val lastTotalX = lastSelfConsumedX
        val lastTotalY = lastSelfConsumedY
        // Skipping unchanged totals avoids needless listener calls and needless cancelling of the
        // animation.
        if (lastTotalX == totalX && lastTotalY == totalY) return
        lastSelfConsumedX = totalX
        lastSelfConsumedY = totalY
        // Only changes driven by the gesture cancel the animator. Animation frames pass byAnim
        // true, so they do not stop themselves.
        if (!byAnim) cancelAnim()
        onSelfConsumedUpdate(lastTotalX, totalX, lastTotalY, totalY, target, type, byAnim)
    }

    open fun onStartSelfConsumed(child: View, target: View, axes: Int, type: Int): Boolean {
        // A purely horizontal or purely vertical scroll is refused when both of that axis's flags
        // are off.
        if (!supportConsumedStart && !supportConsumedEnd && axes == ViewCompat.SCROLL_AXIS_HORIZONTAL) return false
        if (!supportConsumedTop && !supportConsumedBottom && axes == ViewCompat.SCROLL_AXIS_VERTICAL) return false
        return isNestedScrollingEnabled
    }

    open fun onSelfConsumedUpdate(lastTotalX: Int, totalX: Int, lastTotalY: Int, totalY: Int, target: View, type: Int, byAnim: Boolean) {
        onSelfConsumedUpdateListener?.invoke(lastTotalX, totalX, lastTotalY, totalY, target, type, byAnim)

        repeat(childCount) { index ->
            val child = getChildAt(index)
            // Children move opposite to the offset, so a positive selfConsumedY shifts them up.
            child.translationY = -selfConsumedY.toFloat()
            child.translationX = -selfConsumedX.toFloat()
        }
    }

    open fun onStopSelfConsumed(target: View, type: Int) {
        animToFinish(target, type)
    }

    /**
     * These hooks may change the proposed amount; the defaults return it unchanged. Whatever they
     * return is added both to the offset and to consumed.
     */
    open fun getPreSelfConsumedX(lastTotal: Int, total: Int, consumed: Int): Int = consumed
    open fun getSelfConsumedX(lastTotal: Int, total: Int, consumed: Int): Int = consumed
    open fun getPreSelfConsumedY(lastTotal: Int, total: Int, consumed: Int): Int = consumed
    open fun getSelfConsumedY(lastTotal: Int, total: Int, consumed: Int): Int = consumed

    private fun createAnim() = ValueAnimator.ofFloat(0f, 1f).apply {
        interpolator = LinearInterpolator()
        duration = 320
    }

    open fun animToFinish(
        target: View, type: Int,
        startX: Int = selfConsumedX, startY: Int = selfConsumedY,
        endX: Int = 0, endY: Int = 0,
        block: (ValueAnimator) -> Unit = { anim -> anim.start() }
    ) {
        // Start defaults to the current offset and end to zero. Nothing happens when the offset
        // already equals the end.
        if (selfConsumedX == endX && selfConsumedY == endY) return
        val anim = stopNestedScrollAnim
        cancelAnim()
        anim.removeAllUpdateListeners()
        anim.removeAllListeners()
        val offX = endX - startX
        val offY = endY - startY
        anim.addUpdateListener {
            val progress = it.animatedFraction
            // Example: with start 40 and end 0, a fraction of 0.25 gives 40 + (-40 × 0.25) = 30.
            selfConsumedX = (startX + offX * progress).roundToInt()
            selfConsumedY = (startY + offY * progress).roundToInt()
            dispatchSelfConsumed(target, type, true)
        }
        // The block receives the configured animator. The default starts it, but a caller may
        // instead change it or start it later.
        block(anim)
    }

    open fun cancelAnim() {
        if (isNestedAnimRunning) stopNestedScrollAnim.cancel()
    }

    /**
     * Clears the offsets without dispatching, so the children keep their current translation until
     * the next update.
     */
    open fun resetSelfConsumed() {
        selfConsumedX = 0
        selfConsumedY = 0
        lastSelfConsumedX = 0
        lastSelfConsumedY = 0
    }

}
