/*
 * Hosts the player UI: it inflates its own root layout, keeps window insets current, and responds
 * to an attached player config. Attaching a config can bind play-history tracking and always
 * starts observing the config's full-screen flag. Detaching removes that observer and the history
 * listener, then drops the config. Entering full screen stretches the view to fill its parent and
 * turns safe padding on. Leaving it restores the saved size. Touches pause the config's auto-hide
 * timer while a finger is down.
 */
package kit.player.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updateLayoutParams
import androidx.media3.common.MediaItem
import kit.databinding.LayoutPlayerRootBinding
import kit.ext.bindHistory
import kit.ext.isPlaying
import kit.player.IPlayer
import kit.player.impl.exoplayer.IExoPlayerMode
import kit.player.ui.config.IExoPlayerViewListener
import kit.player.ui.config.IPlayerViewConfig
import kit.widget.Constraint
import kotlin.math.max

open class PlayerRootLayout : Constraint, IExoPlayerViewListener {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    val mBinding: LayoutPlayerRootBinding
    /**
     * Holds, per side, the larger of the system-bar and display-cutout inset, refreshed on every
     * inset dispatch.
     */
    open val safeRect: Rect = Rect()
    /**
     * Stores the windowed layout size captured when entering full screen. Both being zero means
     * nothing was captured, so leaving full screen keeps the current params.
     */
    private var fullOffWidth: Int = 0
    private var fullOffHeight: Int = 0
    private var historyPlayListener: IPlayer.IListener<MediaItem, IExoPlayerMode>? = null

    // Applies the safe-area insets to the content and bars, or clears them.
    open var enableSafePadding: Boolean = false
        set(value) {
            field = value
            // Padding copies safeRect only when the flag is on and is zero otherwise. The hint
            // view is shifted down by the top inset rather than padded.
            val safePadding = Rect()
            if (value) {
                safePadding.set(safeRect)
            } else {
                safePadding.set(0, 0, 0, 0)
            }
            updatePadding(mBinding.safeLayout, safePadding)
            updatePadding(mBinding.playerTopBar, safePadding)
            updatePadding(mBinding.playerBottomBar, safePadding)
            mBinding.tempHintView.translationY = safePadding.top.toFloat()
        }

    private var playerConfig: IPlayerViewConfig<MediaItem, IExoPlayerMode>? = null

    init {
        mBinding = LayoutPlayerRootBinding.inflate(LayoutInflater.from(context), this, true)
        ViewCompat.setOnApplyWindowInsetsListener(this, ::onApplyWindowInsetsListener)
    }

    override fun onModelState(player: IPlayer<MediaItem, IExoPlayerMode>, state: IPlayer.ModelState) {
        super.onModelState(player, state)
        // Recomputed on each model state, so the screen stays awake only while the player is
        // playing.
        keepScreenOn = player.isPlaying()
    }

    override fun onAttachPlayer(config: IPlayerViewConfig<MediaItem, IExoPlayerMode>) {
        playerConfig = config
        super.onAttachPlayer(config)
        if (config.configData.value?.enableHistory == true) {
            historyPlayListener = config.player.bindHistory()
        }
        // observeForever ignores lifecycle, so this observer stays active until onDetachedPlayer
        // removes it.
        config.fullScreenData.observeForever(::onFullScreen)
    }

    override fun onDetachedPlayer(config: IPlayerViewConfig<MediaItem, IExoPlayerMode>) {
        super.onDetachedPlayer(config)
        config.fullScreenData.removeObserver(::onFullScreen)
        config.player.removeListener(historyPlayListener)
        playerConfig = null
    }

    private fun onFullScreen(full: Boolean?) {
        // Null values from the full-screen data are ignored entirely.
        full ?: return

        if (full) {
            // Remember the windowed size so it can be restored later.
            this.fullOffWidth = layoutParams.width
            this.fullOffHeight = layoutParams.height
            updateLayoutParams<ViewGroup.LayoutParams> {
                width = ViewGroup.LayoutParams.MATCH_PARENT
                height = ViewGroup.LayoutParams.MATCH_PARENT
            }
        } else if (fullOffWidth != 0 || fullOffHeight != 0) {
            updateLayoutParams<ViewGroup.LayoutParams> {
                width = fullOffWidth
                height = fullOffHeight
            }
        }
        enableSafePadding = full
    }

    private fun onApplyWindowInsetsListener(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val systembar = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        val cutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout())
        // Example: a status bar top of 24 and a cutout top of 80 give a safe top of 80.
        safeRect.set(
            max(systembar.left, cutout.left),
            max(systembar.top, cutout.top),
            max(systembar.right, cutout.right),
            max(systembar.bottom, cutout.bottom)
        )
        // Re-apply the current padding state with the new insets.
        enableSafePadding = enableSafePadding
        // Returned unchanged rather than consumed.
        return insets
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Claims every touch that reaches the layout itself, so it does not fall through to views
        // behind the player.
        return true
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // This runs before any child sees the event, so the auto-hide timer is managed even when a
        // child handles the touch.
        if (ev?.action == MotionEvent.ACTION_DOWN) {
            playerConfig?.cancelDelayHide()
        }
        if (ev?.action == MotionEvent.ACTION_UP || ev?.action == MotionEvent.ACTION_CANCEL) {
            playerConfig?.startDelayHide()
        }

        return super.dispatchTouchEvent(ev)
    }

    private fun updatePadding(view: View, padding: Rect) {
        view.setPadding(padding.left, padding.top, padding.right, padding.bottom)
    }
}
