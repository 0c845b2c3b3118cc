/*
 * A back button for the player screen that decides, on each tap, whether to leave full screen or
 * close the activity. Every constructor installs the same click handler and also registers a
 * back-press callback on the hosting AppCompatActivity, so the system back action goes through
 * that same decision. The decision reads the player config that onAttachPlayer stores and
 * onDetachedPlayer clears. While no config is attached, a tap closes the activity.
 */
package kit.player.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.MediaItem
import kit.ext.findActivity
import kit.ext.finishSelf
import kit.ext.onClick
import kit.player.impl.exoplayer.IExoPlayerMode
import kit.player.ui.config.IPlayerViewConfig
import kit.player.ui.config.OnlyFullPlayerViewListener
import kit.widget.Image

class PlayerBackView : Image, OnlyFullPlayerViewListener {
    override val playerView: View get() = this

    /**
     * Holds the config only between attach and detach. When it is null, both checks in the click
     * handler read false, so the handler falls through to finishing the activity.
     */
    private var playerConfig: IPlayerViewConfig<MediaItem, IExoPlayerMode>? = null

    constructor(context: Context) : super(context) {
        onClick {
            val activity = this.context.findActivity()
            // This check comes first, so in full-screen-only mode a tap always closes the page
            // instead of switching to normal mode. A null config or value counts as false because
            // of the == true comparison.
            val onlyFullModel = playerConfig?.configData?.value?.onlyFullModel == true // 是否只使用全屏模式
            if (onlyFullModel) {
                activity.finishSelf()
                return@onClick
            }

            // A missing full-screen value counts as normal mode, which leads to finishing the
            // activity.
            val fullScreen = playerConfig?.fullScreenData?.value ?: false
            if (fullScreen) {
                playerConfig?.fullScreen(false) // 全屏模式时切换为正常模式
            } else {
                activity.finishSelf()
            }
        }
        (this.context.findActivity() as? AppCompatActivity)?.apply {
            // The callback is enabled from the start and calls performClick, which runs this
            // view's click listener, so system back follows the same steps as a tap.
            onBackPressedDispatcher?.addCallback(object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    this@PlayerBackView.performClick()
                }
            })
        }
    }

    /**
     * Same click and back-press setup as the one-argument constructor, used when the view is
     * inflated from XML.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        onClick {
            val activity = this.context.findActivity()
            val onlyFullModel = playerConfig?.configData?.value?.onlyFullModel == true // 是否只使用全屏模式
            if (onlyFullModel) {
                activity.finishSelf()
                return@onClick
            }

            val fullScreen = playerConfig?.fullScreenData?.value ?: false
            if (fullScreen) {
                playerConfig?.fullScreen(false) // 全屏模式时切换为正常模式
            } else {
                activity.finishSelf()
            }
        }
        (this.context.findActivity() as? AppCompatActivity)?.apply {
            onBackPressedDispatcher?.addCallback(object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    this@PlayerBackView.performClick()
                }
            })
        }
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        onClick {
            val activity = this.context.findActivity()
            val onlyFullModel = playerConfig?.configData?.value?.onlyFullModel == true // 是否只使用全屏模式
            if (onlyFullModel) {
                activity.finishSelf()
                return@onClick
            }

            val fullScreen = playerConfig?.fullScreenData?.value ?: false
            if (fullScreen) {
                playerConfig?.fullScreen(false) // 全屏模式时切换为正常模式
            } else {
                activity.finishSelf()
            }
        }
        (this.context.findActivity() as? AppCompatActivity)?.apply {
            onBackPressedDispatcher?.addCallback(object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    this@PlayerBackView.performClick()
                }
            })
        }
    }

    override fun onAttachPlayer(config: IPlayerViewConfig<MediaItem, IExoPlayerMode>) {
        // The config is stored only after super runs, so later clicks read the newly attached
        // config.
        super.onAttachPlayer(config)
        this.playerConfig = config
    }

    override fun onDetachedPlayer(config: IPlayerViewConfig<MediaItem, IExoPlayerMode>) {
        super.onDetachedPlayer(config)
        // After this, any tap or back press simply closes the activity.
        this.playerConfig = null
    }
}
