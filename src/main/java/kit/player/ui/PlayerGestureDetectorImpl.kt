/*
 * Turns touch gestures on the player view into player actions and published config values. The
 * swipeLeft handler adjusts screen brightness, the swipeRight handler adjusts device volume, and
 * horizontal drags seek. Each swipe handler publishes its live value to the config while the drag
 * is in progress, then clears it to null on ACTION_UP. A double tap toggles play and pause, and a
 * single tap toggles the controls. A long press sets a temporary speed: the speed before the press
 * is kept in lastSpeed and restored by onTouchEvent when the finger lifts or the gesture is
 * cancelled.
 */
package kit.player.ui

import android.view.MotionEvent
import android.view.View
import androidx.media3.common.MediaItem
import kit.R
import kit.ext.SwipeGestureDetector
import kit.ext.getString
import kit.ext.isPlaying
import kit.ext.setScreenBrightnessSlide
import kit.ext.setVolume
import kit.player.IPlayer
import kit.player.impl.exoplayer.IExoPlayerMode
import kit.player.ui.config.IPlayerViewConfig

open class PlayerGestureDetectorImpl(
    private val view: View,
    private val config: IPlayerViewConfig<MediaItem, IExoPlayerMode>
) : SwipeGestureDetector(view) {
    /**
     * Non-null only while a long-press speed is active; it holds the speed to restore.
     */
    private var lastSpeed: Float? = null

    private val configData: IPlayerViewConfig.Config?
        get() = config.configData.value

    private val longPressedSpeed: Float
        get() = configData?.longPressVideoSpeed ?: 3f

    private val player: IPlayer<MediaItem, IExoPlayerMode>
        get() = config.player

    override fun swipeLeft(totalDistance: Float, currentOffset: Float, action: Int) {
        super.swipeLeft(totalDistance, currentOffset, action)
        // The offset is divided by the view height; how it maps to brightness is left to
        // setScreenBrightnessSlide.
        val percentage = getSwipePercentage(currentOffset, false)
        val brightness = view.setScreenBrightnessSlide(percentage)
        config.screenBrightness(brightness)
        // The final brightness is published first, then cleared on release.
        if (action == MotionEvent.ACTION_UP) {
            config.screenBrightness(null)
        }
    }

    override fun swipeRight(totalDistance: Float, currentOffset: Float, action: Int) {
        super.swipeRight(totalDistance, currentOffset, action)
        val percentage = getSwipePercentage(currentOffset, false)
        config.deviceVolume(
            view.setVolume(
                percentage
            )
        )
        if (action == MotionEvent.ACTION_UP) {
            config.deviceVolume(null)
        }
    }

    override fun swipeHorizontal(totalDistance: Float, currentOffset: Float, action: Int) {
        super.swipeHorizontal(totalDistance, currentOffset, action)
        val videoDuration = player.duration
        // At drag start the current position becomes the seek base, but only when the duration is
        // known (greater than 0).
        if (action == MotionEvent.ACTION_DOWN && videoDuration > 0) {
            config.needSeekPosition(player.currentPosition)
        }
        // Without a base, and with no earlier value left in needSeekPositionData, the drag is
        // ignored.
        val progressData = config.needSeekPositionData.value ?: return
        // A swipe across the full width covers allMaxSeekProgressMs when it is positive, otherwise
        // the whole duration.
        val allowMax = configData?.allMaxSeekProgressMs?.takeIf { it > 0 } ?: videoDuration
        // For example, a width of 1000 px, an offset of -250 and allowMax of 60000 give -15000; a
        // base of 10000 then yields 25000.
        val progressOffset =
            currentOffset / view.width * allowMax
        val needSeekPosition = (progressData - progressOffset).toLong()
        config.needSeekPosition(needSeekPosition)
        if (action == MotionEvent.ACTION_UP) {
            // On release the player seeks to the last computed position, and the pending value is
            // cleared.
            player.currentPosition = needSeekPosition
            config.needSeekPosition(null)
        }
    }


    private fun getSwipePercentage(currentOffset: Float, horizontal: Boolean): Float {
        // Every caller here passes false, so height is the divisor.
        val distance = if (horizontal) view.width else view.height
        return currentOffset / distance
    }


    override fun onDoubleTap(e: MotionEvent): Boolean {
        // Double tap is on by default; the return value reports whether the event was handled.
        val enableDoubleTap = configData?.enableDoubleClick ?: true
        if (enableDoubleTap) {
            if (player.isPlaying()) {
                player.pause()
            } else {
                player.play()
            }
        }
        return enableDoubleTap
    }

    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        config.autoShowOrHide()
        return true
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Runs before super, so the saved speed and the hint are reset on every up or cancel event
        // that ends a long press.
        if (event?.action == MotionEvent.ACTION_UP || event?.action == MotionEvent.ACTION_CANCEL) {
            lastSpeed?.let {
                lastSpeed = null
                player.speed = it
                config.setTempHint(null, false)
            }
        }
        return super.onTouchEvent(event)
    }

    override fun onLongPress(e: MotionEvent) {
        super.onLongPress(e)
        val lastSpeed = player.speed
        // When the player is already at the boost speed, nothing is saved, so nothing is restored
        // later.
        if (longPressedSpeed != lastSpeed) {
            this.lastSpeed = lastSpeed
            player.speed = longPressedSpeed

            config.setTempHint(
                view.getString(
                    R.string.player_speed_hint_format,
                    longPressedSpeed.toString()
                ), false
            )
            config.showOrHide(false)
        }
    }
}
