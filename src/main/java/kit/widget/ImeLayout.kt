/*
 * Lets a vertical touch drag, arriving as nested scrolling, pull the soft keyboard open or closed
 * through a WindowInsetsAnimationController. Positive self-consumed totals request a controller in
 * startControlIme. Once onReady stores it, insetTo clamps those totals into keyboard inset
 * positions, while non-positive totals go to onSelfConsumedUpdateListener. When the touch stops,
 * animImeToFinish uses the fling velocity and dragged fraction to settle the keyboard fully shown
 * or hidden, then finishes the controller. The flags isCreatingController and isTouchFinished and
 * the controller field order these steps, since the controller arrives asynchronously and the
 * touch may end first.
 */
package kit.widget

import android.content.Context
import android.os.CancellationSignal
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.core.animation.doOnEnd
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsAnimationCompat
import androidx.core.view.WindowInsetsAnimationControlListenerCompat
import androidx.core.view.WindowInsetsAnimationControllerCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsCompat.Type
import kit.ext.ImeHelper
import kit.ext.supportImeAnim
import kit.ext.suppressLayoutCompat
import kotlin.math.abs
import kotlin.math.roundToLong

open class ImeLayout : NestedConsumed {
  constructor(context: Context) : super(context)
  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
  constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

  //<editor-fold desc="SelfConsumed 相关">

  override fun onStartSelfConsumed(child: View, target: View, axes: Int, type: Int): Boolean {
    if (!supportImeAnim) return false
    // Only vertical, touch-driven nested scrolls control the IME
    if (type != ViewCompat.TYPE_TOUCH) return false
    val isVertical = axes and ViewCompat.SCROLL_AXIS_VERTICAL != 0
    if (!isVertical) return false
    return super.onStartSelfConsumed(child, target, axes, type)
  }

  override fun onNestedScrollAccepted(child: View, target: View, axes: Int, type: Int) {
    super.onNestedScrollAccepted(child, target, axes, type)
    // Each new touch starts unfinished with no recorded fling, so the previous gesture's velocity
    // cannot steer the next settle.
    isTouchFinished = false
    velocityAtTouchFinished = null
  }

  override fun onNestedPreFlingAfterParent(target: View, velocityX: Float, velocityY: Float): Boolean {
    // While the keyboard is dragged or a controller is pending, the fling is swallowed and its
    // velocity kept for animImeToFinish.
    if (isCreatingController || selfConsumedY > 0) {
      velocityAtTouchFinished = velocityY
      return true
    }
    return super.onNestedPreFlingAfterParent(target, velocityX, velocityY)
  }

  override fun onStopSelfConsumed(target: View, type: Int) {
    isTouchFinished = true
    stopControlIme()
  }

  override fun onSelfConsumedUpdate(lastTotalX: Int, totalX: Int, lastTotalY: Int, totalY: Int, target: View, type: Int, byAnim: Boolean) {
    // A total of exactly 0 takes both branches: it is applied as an inset and also forwarded to
    // the listener.
    if (totalY >= 0) {
      if (isCreatingController) return
      // A controller is only requested once the drag goes positive, and updates are dropped while
      // that request is pending.
      if (totalY > 0) startControlIme()
      insetTo(totalY)
    }
    if (totalY <= 0) onSelfConsumedUpdateListener?.invoke(lastTotalX, totalX, lastTotalY, totalY, target, type, byAnim)
  }

  //</editor-fold>

  //<editor-fold desc="Ime 布局相关">

  var compatIme: ImeHelper? = null
      set(value) {
        field?.removeListener(imeListener)
        field = value
        field?.addListener(imeListener)
      }

  // Settles the IME to fully shown or hidden once the touch ends, using the fling velocity and the dragged distance
  private fun animImeToFinish() {
    val v = velocityAtTouchFinished
    val c = controller
    cancelAnim()
    // A drag that ended below zero with no positive fling releases the controller hidden and
    // animates the offset back to 0.
    if (selfConsumedY < 0 && (v == null || v <= 0f)) {
      c?.finish(false)
      animToFinish(this, 0, endY = 0)
      return
    }
    if (c == null) return
    val current = c.currentInsets.bottom.toFloat()
    val hidden = c.hiddenStateInsets.bottom
    val shown = c.shownStateInsets.bottom
    val delta = (shown - hidden).toFloat()
    // Passing the velocity threshold or 30% of the travel flips the state. For example, shown at
    // start with hidden 0, shown 800 and current 500 gives (800-500)/800 = 0.375, so it settles
    // hidden.
    val resetY = when {
      isShownAtStart -> when {
        v != null && v < -velocityThreshold -> hidden
        (shown - current) / delta > scrollThreshold -> hidden
        else -> shown
      }

      else -> when {
        v != null && v > velocityThreshold -> shown
        (current - hidden) / delta > scrollThreshold -> shown
        else -> hidden
      }
    }
    val resetDistance = current - resetY
    val allDistance = shown - hidden
    val allAnimDuration = duration.toFloat()
    // 剩下的距离，因为是动画，所以线性比例
    val resetAnimDuration = (allAnimDuration * abs(resetDistance) / allDistance).roundToLong()
    val isShown = resetY > 0
    animToFinish(this, 0, endY = resetY) {
      it.duration = resetAnimDuration
      // If a new touch began before the animation ends, isTouchFinished is false and the
      // controller stays for that touch.
      it.doOnEnd { if (isTouchFinished) c.finish(isShown) }
      it.start()
    }
  }

  /** 滑动到 y */
  private fun insetTo(y: Int) {
    if (y < 0) return
    val c = controller ?: return
    val hidden = c.hiddenStateInsets.bottom
    val shown = c.shownStateInsets.bottom
    val start = if (isShownAtStart) shown else hidden
    val end = if (isShownAtStart) hidden else shown
    val position = y.coerceIn(hidden, shown)
      .also { selfConsumedY = it }
    if (c.currentInsets.bottom == position) return
    var alpha = 1f
    // The fraction runs from the start state toward the opposite one. Shown at start with shown
    // 800, hidden 0 and y 600 gives (600-800)/(0-800) = 0.25.
    val fraction = (position - start).toFloat() / (end - start)
    c.setInsetsAndAlpha(Insets.of(0, 0, 0, position), alpha, fraction)
  }

  /**
   * Non-null only between onReady and a finish or cancel, both of which clear it through resetIme.
   */
  private var controller: WindowInsetsAnimationControllerCompat? = null
  private var isShownAtStart = false
  private val animationControlListener by lazy {
    object : WindowInsetsAnimationControlListenerCompat {
      override fun onCancelled(controller: WindowInsetsAnimationControllerCompat?) = resetIme()
      override fun onFinished(controller: WindowInsetsAnimationControllerCompat) {
        resetIme()
      }

      override fun onReady(controller: WindowInsetsAnimationControllerCompat, types: Int) {
        isCreatingController = false
        // A type set other than exactly the IME is not taken over, though the pending flag is
        // already cleared.
        if (types != Type.ime()) return
        val bottom = controller.currentInsets.bottom
        isShownAtStart = bottom == controller.shownStateInsets.bottom
        selfConsumedY = bottom
        onSuppressLayout(true)
        this@ImeLayout.controller = controller
        // If the touch ended while the controller was pending, onStopSelfConsumed found no
        // controller, so settling happens here.
        if (isTouchFinished) animImeToFinish()
      }
    }
  }

  private val imeListener = object : ImeHelper.Listener {
    override fun onProgressAnimation(insets: WindowInsetsCompat, runningAnimations: MutableList<WindowInsetsAnimationCompat>, imeAnimation: WindowInsetsAnimationCompat, current: Int, total: Int) {
      super.onProgressAnimation(insets, runningAnimations, imeAnimation, current, total)
      // Keeps selfConsumedY following the keyboard while the system animates it.
      selfConsumedY = current
    }
  }

  private fun resetIme() {
    controller = null
    isCreatingController = false
    onSuppressLayout(false)
  }

  open fun onSuppressLayout(suppress: Boolean) = suppressLayoutCompat(suppress)

  private fun startControlIme() {
    val window = compatIme?.window ?: return
    if (isCreatingController) return
    if (controller != null) return
    isCreatingController = true
    WindowCompat.getInsetsController(window, this).controlWindowInsetsAnimation(
      /* types = */ Type.ime(),
      /* durationMillis = */ -1L, // 不支持 durationMillis 也即不要自定义动画时长
      /* interpolator = */ LinearInterpolator(),
      /* cancellationSignal = */ CancellationSignal(),
      /* controlListener = */ animationControlListener
    )
  }

  private var isTouchFinished = false
  private fun stopControlIme() {
    animImeToFinish()
  }

  // ime 动画期间只屏蔽手动事件
  override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = if (compatIme?.isImeAnimRunning == true && controller == null) {
    true
  } else {
    super.onInterceptTouchEvent(ev)
  }

  //</editor-fold>

  companion object {
    /**
     * Full travel time in milliseconds; shorter settles get a linear share of it.
     */
    private const val duration = 320
    private const val scrollThreshold = 0.3f
    private const val velocityThreshold = 1000F
  }

  /**
   * Null means no fling was seen for the current touch.
   */
  private var velocityAtTouchFinished: Float? = null
  private var isCreatingController = false
}
