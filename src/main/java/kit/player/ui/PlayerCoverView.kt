/*
 * Shows a player's cover image. Attaching a player subscribes onCover to the config's coverData,
 * and each emitted value either shows the view and loads the value through Glide, or hides the
 * view and clears it. A Prepare state from the player hides the view, while other states leave it
 * unchanged. The view also takes clicks for itself so that they do not reach its parent.
 */
package kit.player.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import androidx.media3.common.MediaItem
import com.bumptech.glide.Glide
import kit.ext.onClick
import kit.player.IPlayer
import kit.player.impl.exoplayer.IExoPlayerMode
import kit.player.ui.config.IExoPlayerViewListener
import kit.player.ui.config.IPlayerViewConfig
import kit.widget.Image

/**
 * 播放器封面
 * [IPlayerViewConfig.coverData] 封面图或则引用类型
 */
open class PlayerCoverView : Image, IExoPlayerViewListener {
    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        init()
    }

    /**
     * 设置它点击为空事件，避免点击事件兼容到父容器上，导致父容器的点击事件消费的问题
     */
    private fun init() {
        scaleType = ImageView.ScaleType.CENTER_CROP
        onClick {
            // block
        }
    }

    override fun onAttachPlayer(config: IPlayerViewConfig<MediaItem, IExoPlayerMode>) {
        super.onAttachPlayer(config)
        // observeForever ties the subscription to no lifecycle owner, so it stays active until it
        // is removed.
        config.coverData.observeForever(::onCover)
    }

    override fun onDetachedPlayer(config: IPlayerViewConfig<MediaItem, IExoPlayerMode>) {
        super.onDetachedPlayer(config)
        config.coverData.removeObserver(::onCover)
    }

    override fun onModelState(player: IPlayer<MediaItem, IExoPlayerMode>, state: IPlayer.ModelState) {
        super.onModelState(player, state)
        // Only Prepare changes visibility here, so the cover shows again only when coverData emits
        // a new shown value.
        when(state) {
            // 准配播放，隐藏封面
            IPlayer.ModelState.Prepare -> visibility = View.INVISIBLE
            else -> {
                // play pause stop 等状态
            }
        }
    }

    /**
     * 显示封面
     */
    private fun onCover(cover: Any?) {
        // A cover counts as shown when it is non-null and not a blank string; "  " hides the view,
        // while a non-blank string shows it.
        if (cover != null && (cover as? String)?.isBlank() != true) {
            visibility = View.VISIBLE
        } else {
            // 封面为空(或空字符串)，直接隐藏
            visibility = View.INVISIBLE
        }

        val glide = Glide.with(this)

        // Clearing through Glide cancels any pending load for this view, so an earlier cover
        // cannot appear after a hiding value.
        when(cover) {
            // 隐藏封面
            null -> glide.clear(this)

            // String 判断是否为空字符串，如果为空，也是隐藏封面
            is String -> {
                // Whitespace-only strings also clear the image instead of being loaded, and
                // the view was hidden above as for null.
                if (cover.isBlank()) {
                    glide.clear(this)
                } else {
                    glide.asDrawable().load(cover).into(this)
                }
            }
            else -> glide.asDrawable().load(cover).into(this)
        }
    }
}
