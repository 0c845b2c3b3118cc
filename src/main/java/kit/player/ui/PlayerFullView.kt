/*
 * Shows a full-screen toggle icon whose taps ask the shared player config to flip its full-screen
 * flag. It keeps its icon and the host activity's orientation in step with that flag.
 * onAttachPlayer registers the observers and the click handler, and onDetachedPlayer removes the
 * observers. Each constructor stores the activity's requested orientation so it can be restored
 * when full screen ends. While in full screen, video size changes can switch between sensor
 * landscape and sensor portrait based on the video's aspect ratio.
 */
package kit.player.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.ActivityInfo
import android.util.AttributeSet
import androidx.media3.common.MediaItem
import kit.R
import kit.ext.findActivity
import kit.ext.onClick
import kit.player.IPlayer
import kit.player.impl.exoplayer.IExoPlayerMode
import kit.player.ui.config.IExoPlayerViewListener
import kit.player.ui.config.IPlayerViewConfig
import kit.widget.Image

@SuppressLint("AppCompatCustomView")
open class PlayerFullView : Image, IExoPlayerViewListener {
    constructor(context: Context) : super(context) {
        initOrientation = context.findActivity().requestedOrientation
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initOrientation = context.findActivity().requestedOrientation
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        initOrientation = context.findActivity().requestedOrientation
    }

    /**
     * Orientation the activity had requested when this view was built; checkRequestedOrientation
     * puts it back whenever full screen is off.
     */
    private val initOrientation: Int

    /**
     * Copy of the last non-null value from fullScreenData, read by onVideoSizeChange and
     * checkRequestedOrientation.
     */
    private var fullScreen = false

    override fun onDetachedPlayer(config: IPlayerViewConfig<MediaItem, IExoPlayerMode>) {
        super.onDetachedPlayer(config)
        config.fullScreenData.removeObserver(::onFullScreen)
        config.configData.removeObserver(::onConfigData)
    }

    override fun onAttachPlayer(config: IPlayerViewConfig<MediaItem, IExoPlayerMode>) {
        super.onAttachPlayer(config)
        config.fullScreenData.observeForever(::onFullScreen)
        config.configData.observeForever(::onConfigData)
        onClick {
            // A tap before fullScreenData has any value does nothing; otherwise it requests the
            // opposite of the current state.
            val full = config.fullScreenData.value ?: return@onClick
            config.fullScreen(!full)
        }
    }

    private fun onFullScreen(full: Boolean?) {
        // Null emissions are ignored, so the icon and orientation keep their last state.
        full ?: return
        fullScreen = full
        setImageResource(
            if (full) R.drawable.icon_player_full_off else R.drawable.icon_player_full
        )
        checkRequestedOrientation()
    }

    /**
     * Width divided by height of the last video size with a non-zero height; it stays 0 until one
     * arrives, which checkRequestedOrientation treats as landscape.
     */
    private var lastVideoRatio = 0f

    override fun onVideoSizeChange(
        player: IPlayer<MediaItem, IExoPlayerMode>,
        width: Int,
        height: Int,
        unAppliedRotationDegrees: Int,
        pixelWidthHeightRatio: Float
    ) {
        // The height check avoids dividing by zero; 1920x1080 gives about 1.78 and 1080x1920 gives
        // 0.5625.
        if (height != 0) {
            lastVideoRatio = width.toFloat() / height
        }
        // Outside full screen a size change leaves the activity orientation alone.
        if (fullScreen) {
            checkRequestedOrientation()
        }
        super.onVideoSizeChange(
            player,
            width,
            height,
            unAppliedRotationDegrees,
            pixelWidthHeightRatio
        )
    }

    private fun checkRequestedOrientation() {
        val activity = context.findActivity()
        if (!fullScreen) {
            activity.requestedOrientation = initOrientation
            return
        }
        // A ratio of 1 or more, or an unknown ratio of 0 or less, picks landscape; 0.5625 picks
        // sensor portrait.
        val newOrientation = if (lastVideoRatio >= 1f || lastVideoRatio <= 0f)
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        else
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        // The orientation is only assigned when it differs from the one already requested.
        if (newOrientation != activity.requestedOrientation) {
            activity.requestedOrientation = newOrientation
        }
    }

    private fun onConfigData(config: IPlayerViewConfig.Config?) {
        config ?: return
        // In only-full mode the button is dimmed to 40% and disabled, so the toggle cannot be
        // tapped.
        if (config.onlyFullModel) {
            alpha = 0.4f
            isEnabled = false
        } else {
            alpha = 1f
            isEnabled = true
        }
    }
}
