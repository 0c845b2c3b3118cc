/*
 * Tracks soft-keyboard show and hide animations for one window and passes each stage to registered
 * listeners. The constructor sets the window's soft-input mode, lets content draw under the system
 * bars and attaches one insets-animation callback to the decor view. That callback records the
 * keyboard's full height when an animation starts and gives listeners the current and full height
 * on every frame.
 */
package kit.ext

import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsAnimationCompat
import androidx.core.view.WindowInsetsCompat

open class ImeHelper(
    val window: Window,
    val dispatchMode: Int = WindowInsetsAnimationCompat.Callback.DISPATCH_MODE_STOP,
) {
    interface Listener {
        fun onPrepareAnimation(animation: WindowInsetsAnimationCompat) {}
        fun onStartAnimation(
            animation: WindowInsetsAnimationCompat,
            bounds: WindowInsetsAnimationCompat.BoundsCompat,
        ) {
        }

        fun onProgressAnimation(
            insets: WindowInsetsCompat,
            runningAnimations: MutableList<WindowInsetsAnimationCompat>,
            imeAnimation: WindowInsetsAnimationCompat,
            current: Int,
            total: Int,
        ) {
        }

        fun onEndAnimation(animation: WindowInsetsAnimationCompat) {}
    }

    /**
     * Kept in insertion order, and addListener skips a listener that is already present by
     * equality, so each one is called once per stage.
     */
    private val listenerList = mutableListOf<Listener>()

    open fun addListener(listener: Listener) {
        if (!listenerList.contains(listener)) {
            listenerList.add(listener)
        }
    }

    open fun removeListener(listener: Listener) {
        listenerList.remove(listener)
    }

    /**
     * True from onPrepare to onEnd of any insets animation the decor view receives, because the
     * callback does not filter by type at these stages.
     */
    var isImeAnimRunning = false
        private set

    private val decorView: View = window.decorView

    /**
     * Bottom of the animation's upper bound from the latest onStart, which listeners receive as
     * total.
     */
    private var imeHeight = 0

    private val windowInsetsAnimationCallback =
        object : WindowInsetsAnimationCompat.Callback(dispatchMode) {
            override fun onPrepare(animation: WindowInsetsAnimationCompat) {
                super.onPrepare(animation)
                isImeAnimRunning = true
                listenerList.forEach { it.onPrepareAnimation(animation) }
            }

            override fun onStart(
                animation: WindowInsetsAnimationCompat,
                bounds: WindowInsetsAnimationCompat.BoundsCompat,
            ): WindowInsetsAnimationCompat.BoundsCompat {
                imeHeight = bounds.upperBound.bottom
                listenerList.forEach { it.onStartAnimation(animation, bounds) }
                return bounds
            }

            override fun onProgress(
                insets: WindowInsetsCompat,
                runningAnimations: MutableList<WindowInsetsAnimationCompat>,
            ): WindowInsetsCompat {
                // Frames with no running IME animation are returned untouched and are not
                // reported.
                val imeAnimation = runningAnimations
                    .firstOrNull { (it.typeMask and WindowInsetsCompat.Type.ime()) != 0 }
                    ?: return insets

                val current = insets.imeHeight

                // Listeners can compare current against total, so 400 of 800 means the keyboard is
                // halfway.
                listenerList.forEach {
                    it.onProgressAnimation(
                        insets,
                        runningAnimations,
                        imeAnimation,
                        current,
                        imeHeight
                    )
                }

                return insets
            }

            override fun onEnd(animation: WindowInsetsAnimationCompat) {
                super.onEnd(animation)
                listenerList.forEach { it.onEndAnimation(animation) }
                // Cleared only after the listeners run, so they still see the animation as running
                // inside onEndAnimation.
                isImeAnimRunning = false
            }
        }

    init {
        if (supportImeAnim) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
        } else {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_UNSPECIFIED)
        }

        // Content is laid out edge to edge, so the insets, keyboard included, reach the app's own
        // callbacks instead of being applied by the window.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        ViewCompat.setWindowInsetsAnimationCallback(
            decorView,
            windowInsetsAnimationCallback
        )
    }

    open fun setOnApplyWindowInsetsListener(block: (insets: WindowInsetsCompat) -> Unit) {
        // The insets are returned unconsumed after the block runs, and this replaces any listener
        // set earlier on the decor view.
        ViewCompat.setOnApplyWindowInsetsListener(decorView) { _, insets -> block(insets);insets }
    }
}
