/*
 * Checks that a single tap in the middle of the player root toggles the controls. It binds the
 * player through an explicit ExoPlayerViewConfigImpl, so the test can read that config's
 * showOrHideData. Each tap dispatches a down event and an up event at the root's centre, then
 * idles past the double-tap timeout. The first tap shows the controls (true, alpha 1) and the
 * second hides them (false, alpha 0).
 */
package kit.player.ui

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewConfiguration
import androidx.appcompat.app.AppCompatActivity
import kit.KitInit
import kit.ext.bindPlayerView
import kit.player.IPlayer
import kit.player.impl.exoplayer.IExoPlayerMode
import kit.player.ui.config.impl.ExoPlayerViewConfigImpl
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlayerGestureDetectorLayoutTest {

    @Test
    fun singleTapTogglesControls() {
        KitInit().create(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val player = IPlayer.exoPlayer<IExoPlayerMode>(activity)
        val config = ExoPlayerViewConfigImpl(player)
        val root = PlayerRootLayout(activity).also { activity.setContentView(it) }
        // The config is passed in rather than created by bindPlayerView, so this test holds the
        // instance that the gestures update.
        player.bindPlayerView(root, config)
        // With no cover image the cover view hides and stops swallowing touches.
        config.setCover(null)
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()

        fun tap() {
            val time = SystemClock.uptimeMillis()
            for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
                // Down and up share one timestamp and the root's centre point, a zero-length tap.
                val event = MotionEvent.obtain(time, time, action, root.width / 2f, root.height / 2f, 0)
                root.dispatchTouchEvent(event)
                event.recycle()
            }
            // A tap is single once no second one follows in time.
            looper.idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 400L))
        }
        tap()
        assertEquals(true to 1f, config.showOrHideData.value)
        tap()
        assertEquals(false to 0f, config.showOrHideData.value)
    }
}
