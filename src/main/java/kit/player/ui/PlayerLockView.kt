/*
 * Shows a lock toggle button on the player screen whose icon and visibility follow shared LiveData
 * in the player view config. Attaching registers forever-observers for the lock state and for the
 * controls' show/hide state, and installs a click handler; detaching removes those observers. A
 * click flips the lock, hides the controls immediately, shows a temporary hint, then stores the
 * new lock state, which in turn updates the icon through the observer.
 */
package kit.player.ui

import android.content.Context
import android.util.AttributeSet
import androidx.annotation.Keep
import androidx.core.view.isInvisible
import androidx.media3.common.MediaItem
import kit.R
import kit.ext.getString
import kit.ext.onClick
import kit.player.IPlayer
import kit.player.impl.exoplayer.IExoPlayerMode
import kit.player.ui.config.IExoPlayerViewListener
import kit.player.ui.config.IPlayerViewConfig
import kit.widget.Image

/**
 * 封装播放器界面锁定功能
 *
 * @see Image 显示图片的View
 * @see IExoPlayerViewListener 接收播放器回调状态
 */
open class PlayerLockView : Image, IExoPlayerViewListener {

    constructor(context: Context) : super(context)

    constructor(
        context: Context,
        attrs: AttributeSet?
    ) : super(context, attrs)

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyle: Int
    ) : super(context, attrs, defStyle)

    override fun onAttachPlayer(config: IPlayerViewConfig<MediaItem, IExoPlayerMode>) {
        super.onAttachPlayer(config)
        config.screenLockData.observeForever(::onScreenLock)
        config.showOrHideData.observeForever(::onShowOrHide)
        onClick {
            // A null lock value counts as unlocked, so the first click locks the screen.
            val isLocked = config.screenLockData.value != true
            val hintText: String = getString(
                if (isLocked) {
                    R.string.player_screen_locked
                } else {
                    R.string.player_screen_un_lock
                }
            )
            config.showOrHide(show = false, immediately = true)
            config.setTempHint(hintText, true)
            config.setScreenLock(lock = isLocked)
        }
    }

    override fun onDetachedPlayer(config: IPlayerViewConfig<MediaItem, IExoPlayerMode>) {
        super.onDetachedPlayer(config)
        config.screenLockData.removeObserver(::onScreenLock)
        config.showOrHideData.removeObserver(::onShowOrHide)
    }

    /**
     * 屏幕锁定状态监听
     *
     * @see LiveData.observeForever
     * @param isLock 当前屏幕锁定状态，`true`锁定状态，否则为解锁状态
     */
    @Keep
    private fun onScreenLock(isLock: Boolean?) {
        if (isLock == true) {
            setImageResource(R.drawable.icon_player_locked)
        } else {
            setImageResource(R.drawable.icon_player_un_lock)
        }
    }

    /**
     * 播放器显示/隐藏状态监听
     *
     * @see LiveData.observeForever
     * @param state 显示状态与透明度，透明度为`0`时不可见
     */
    @Keep
    private fun onShowOrHide(state: Pair<Boolean, Float>?) {
        // A null pair leaves alpha and visibility as they were.
        if (null != state){
            alpha = state.second
            // Alpha alone would leave a fully transparent view still taking touches; marking it
            // invisible at zero alpha stops clicks while it is faded out.
            isInvisible = state.second == 0F
        }
    }
}
