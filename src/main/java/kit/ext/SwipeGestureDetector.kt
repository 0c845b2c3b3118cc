/*
 * Turns raw touch events, forwarded by the owner through onTouchEvent, into swipe callbacks for
 * subclasses. Touches that start in an edge margin are dropped, and allowed ones go to a
 * GestureDetector whose onDown resets state and whose onScroll fixes, on the first scroll, whether
 * the swipe is horizontal and, if vertical, which half of the view it began in. Each scroll
 * reports the running distance and this step's offset, and UP or CANCEL sends one last call with
 * offset 0 and ACTION_UP.
 */
package kit.ext

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import kotlin.math.absoluteValue

open class SwipeGestureDetector(
    private val view: View
) : GestureDetector.SimpleOnGestureListener() {

    private val gesture by lazy { GestureDetector(view.context, this) }

    open var enableGesture = true

    /**
     * Fraction of width excluded at each side: 0.05 on a 1000 px view rejects downs with x below
     * 50 or above 950.
     */
    open var notAllowedTouchWidth = 0.05f

    open var notAllowedTouchHeight = 0.05f

    private var currentSwipeHorizontal: Boolean? = null

    private var currentSwipeLeft: Boolean? = null

    /**
     * Sums GestureDetector distances, which are previous minus current position, so it grows as
     * the finger moves left or up.
     */
    private var totalDistance = 0f

    private var allowEvent = false

    open fun swipeHorizontal(totalDistance: Float, currentOffset: Float, action: Int) { }

    open fun swipeLeft(totalDistance: Float, currentOffset: Float, action: Int) { }

    open fun swipeRight(totalDistance: Float, currentOffset: Float, action: Int) { }

    open fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event == null) return false
        if (!enableGesture) return false
        when (event.action) {
            // Decided before the detector sees the event, so onDown only runs for allowed touches;
            // a rejected down leaves stale state, but allowEvent being false blocks the UP
            // callbacks.
            MotionEvent.ACTION_DOWN -> allowEvent = !isNotAllowedTouch(event)
            MotionEvent.ACTION_CANCEL,
            MotionEvent.ACTION_UP -> {
                if (allowEvent && currentSwipeHorizontal != null) {
                    if (currentSwipeHorizontal == true) {
                        swipeHorizontal(
                            totalDistance = totalDistance,
                            currentOffset = 0f,
                            action = MotionEvent.ACTION_UP
                        )
                    } else if (currentSwipeLeft != null) {
                        if (currentSwipeLeft == true) {
                            swipeLeft(
                                totalDistance = totalDistance,
                                currentOffset = 0f,
                                action = MotionEvent.ACTION_UP
                            )
                        } else {
                            swipeRight(
                                totalDistance = totalDistance,
                                currentOffset = 0f,
                                action = MotionEvent.ACTION_UP
                            )
                        }
                    }
                }
            }
        }
        if (!allowEvent) return false
        return gesture.onTouchEvent(event)
    }

    private fun isNotAllowedTouch(event: MotionEvent?): Boolean {
        if (event == null) return true
        return event.x < (notAllowedTouchWidth * view.width) ||
                event.x > ((1 - notAllowedTouchWidth) * view.width) ||
                event.y < (notAllowedTouchHeight * view.height) ||
                event.y > ((1 - notAllowedTouchHeight) * view.height)
    }

    override fun onDown(e: MotionEvent): Boolean {
        currentSwipeHorizontal = null
        currentSwipeLeft = null
        totalDistance = 0f
        return enableGesture
    }

    override fun onScroll(
        downEvent: MotionEvent?,
        moveEvent: MotionEvent,
        distanceX: Float,
        distanceY: Float
    ): Boolean {
        downEvent ?: return false
        // ACTION_DOWN marks the first scroll of a gesture, when no direction is fixed yet.
        val action = if (currentSwipeHorizontal == null) MotionEvent.ACTION_DOWN else MotionEvent.ACTION_MOVE
        val horizontal = currentSwipeHorizontal ?: (distanceX.absoluteValue > distanceY.absoluteValue).also { currentSwipeHorizontal = it }
        // The side is fixed by the down point: with width 1000, a down at x=300 is left of 500, so
        // vertical moves go to swipeLeft.
        val isSwipeLeft = currentSwipeLeft ?: (downEvent.x < (view.width / 2f)).also { currentSwipeLeft = it }
        if (horizontal) {
            totalDistance += distanceX
            swipeHorizontal(
                totalDistance = totalDistance,
                currentOffset = distanceX,
                action = action
            )
        } else {
            totalDistance += distanceY
            if (isSwipeLeft) {
                swipeLeft(
                    totalDistance = totalDistance,
                    currentOffset = distanceY,
                    action = action
                )
            } else {
                swipeRight(
                    totalDistance = totalDistance,
                    currentOffset = distanceY,
                    action = action
                )
            }
        }
        return true
    }

}
