/*
 * Shows a player's video in a TextureView sized to the video's aspect ratio inside this frame.
 * When a player config is attached, the texture view is handed to the player, the config's scale
 * type data is observed, and the layout is sized from the player's current video size. Video size
 * changes, scale type changes and changed layout bounds all run updateLayout, which uses the last
 * known ratio when no new one is given. Detaching hands the player null and removes the observer.
 */
package kit.player.ui

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.TextureView
import android.widget.FrameLayout
import androidx.lifecycle.Observer
import androidx.media3.common.MediaItem
import kit.player.IPlayer
import kit.player.downloader.IPlayerDownloader
import kit.player.impl.exoplayer.IExoPlayerMode
import kit.player.ui.config.IExoPlayerViewListener
import kit.player.ui.config.IPlayerViewConfig
import kit.widget.Frame
import kotlinx.coroutines.CoroutineScope

/**
 * 播放器视图
 */
open class PlayerTextureView : Frame, IExoPlayerViewListener {
    /**
     * Created on first access, which also adds it as a centered child filling the frame.
     */
    val textureView by lazy {
        TextureView(context).apply {
            addView(this, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT).apply {
                gravity = Gravity.CENTER
            })
        }
    }
    var scaleType: IPlayerViewConfig.ScaleType = IPlayerViewConfig.ScaleType.CenterInside
        set(value) {
            field = value
            // Reapplies the new mode with the last known ratio; nothing changes until a ratio is
            // known.
            updateLayout(lastVideoRatio)
        }
    private var lastVideoRatio = 0f

    constructor(context: Context) : super(context) {}
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {}
    constructor(context: Context, attrs: AttributeSet?, defStyleAttrs: Int) : super(context, attrs, defStyleAttrs) {}

    /**
     * Registered with observeForever, so it must be removed in onDetachedPlayer.
     */
    private val scaleTypeObserver = Observer<IPlayerViewConfig.ScaleType?> { type ->
        onScaleTypeChange(type)
    }

    override fun onAttachPlayer(config: IPlayerViewConfig<MediaItem, IExoPlayerMode>) {
        super.onAttachPlayer(config)
        config.player.attachTextureView(textureView)
        config.scaleTypeData.observeForever(scaleTypeObserver)
        //根据当前视频大小更新布局
        val size = config.player.videoSize
        val height = size.second
        // A zero height means no video size is known yet; skipping avoids dividing by zero.
        if (height != 0) {
            val width = size.first
            val videoRatio = width / height.toFloat()
            updateLayout(videoRatio)
        }
    }

    override fun onDetachedPlayer(config: IPlayerViewConfig<MediaItem, IExoPlayerMode>) {
        super.onDetachedPlayer(config)
        config.player.attachTextureView(null)
        config.scaleTypeData.removeObserver(scaleTypeObserver)
    }

    override fun onVideoSizeChange(
        player: IPlayer<MediaItem, IExoPlayerMode>,
        width: Int,
        height: Int,
        unAppliedRotationDegrees: Int,
        pixelWidthHeightRatio: Float
    ) {
        super.onVideoSizeChange(
            player,
            width,
            height,
            unAppliedRotationDegrees,
            pixelWidthHeightRatio
        )
        if (height != 0) {
            val videoRatio = width / height.toFloat()
            updateLayout(videoRatio)
        }
    }

    private fun updateLayout(videoRatio: Float) {
        if (videoRatio <= 0) return
        // Stored before the size check so onLayout can apply it once the view has a size.
        this.lastVideoRatio = videoRatio
        if (width <= 0 || height <= 0) return
        // Resets any CenterCrop scale so the other modes are not left enlarged.
        textureView.scaleX = 1f
        textureView.scaleY = 1f
        when (scaleType) {
            IPlayerViewConfig.ScaleType.CenterCrop -> {
                // Fits the video inside the padded area, then scales it about its center so it
                // covers that area.
                getChildParams(videoRatio) { childW, childH, scale ->
                    val lp = textureView.layoutParams as FrameLayout.LayoutParams
                    lp.width = childW
                    lp.height = childH
                    textureView.layoutParams = lp
                    textureView.pivotX = childW / 2f
                    textureView.pivotY = childH / 2f
                    textureView.scaleX = scale
                    textureView.scaleY = scale
                }
            }

            IPlayerViewConfig.ScaleType.FitXy -> {
                // Stretches to the frame, ignoring the ratio.
                val lp = textureView.layoutParams as FrameLayout.LayoutParams
                lp.width = FrameLayout.LayoutParams.MATCH_PARENT
                lp.height = FrameLayout.LayoutParams.MATCH_PARENT
                textureView.layoutParams = lp
            }

            else -> {
                // Fits the whole video inside the padded area without scaling.
                getChildParams(videoRatio) { childW, childH, _ ->
                    val lp = textureView.layoutParams as FrameLayout.LayoutParams
                    lp.width = childW
                    lp.height = childH
                    textureView.layoutParams = lp
                }
            }
        }
    }

    /**
     * Passes the fitted child width, height and the factor needed to cover the area. For a
     * 1000x500 area and ratio 1.778, it passes 888, 500 and 1.125; for ratio 3, it passes 1000,
     * 333 and 1.5.
     */
    private fun getChildParams(childRatio: Float, block: (Int, Int, Float) -> Unit) {
        val maxWidth = width - paddingStart - paddingEnd
        val maxHeight = height - paddingTop - paddingBottom
        val parentRatio = maxWidth / maxHeight.toFloat()
        if (childRatio <= parentRatio) {
            val childWidth = maxHeight * childRatio
            block(childWidth.toInt(), maxHeight, maxWidth / childWidth)
        } else {
            val childHeight = maxWidth / childRatio
            block(maxWidth, childHeight.toInt(), maxHeight / childHeight)
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Only reruns when the bounds actually changed.
        if (changed) updateLayout(lastVideoRatio)
    }

    private fun onScaleTypeChange(type: IPlayerViewConfig.ScaleType?) {
        // A null value keeps the current mode.
        if (null == type) return
        this.scaleType = type
    }
}
