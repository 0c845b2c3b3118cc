package kit

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View

/**
 * Sends one finger gesture to this view in its own coordinates: down at ([x], [fromY]), [steps]
 * moves to ([toX], [toY]) each [stepMs] apart, then up. Steps longer than the velocity tracker's
 * 100 ms horizon give a release with no fling.
 */
fun View.drag(x: Float, fromY: Float, toY: Float, steps: Int = 10, stepMs: Long = 200, toX: Float = x) {
    val down = SystemClock.uptimeMillis()
    var time = down
    fun send(action: Int, y: Float, ex: Float = x) {
        val event = MotionEvent.obtain(down, time, action, ex, y, 0)
        dispatchTouchEvent(event)
        event.recycle()
    }
    send(MotionEvent.ACTION_DOWN, fromY)
    for (i in 1..steps) {
        time += stepMs
        send(MotionEvent.ACTION_MOVE, fromY + (toY - fromY) * i / steps, x + (toX - x) * i / steps)
    }
    send(MotionEvent.ACTION_UP, toY, toX)
}
