package kit.player.ui.config

import android.view.View
import androidx.core.view.isVisible
import androidx.media3.common.MediaItem
import kit.player.impl.exoplayer.IExoPlayerMode

interface OnlyFullPlayerViewListener : IExoPlayerViewListener {

    val playerView: View

    override fun onAttachPlayer(config: IPlayerViewConfig<MediaItem, IExoPlayerMode>) {
        super.onAttachPlayer(config)
        // observeForever ignores lifecycles, so this observer stays until onDetachedPlayer removes
        // it.
        config.fullScreenData.observeForever(::onFullChange)
    }

    override fun onDetachedPlayer(config: IPlayerViewConfig<MediaItem, IExoPlayerMode>) {
        super.onDetachedPlayer(config)
        // The observer wrappers of equal function references compare equal, so this removes the one added on attach
        config.fullScreenData.removeObserver(::onFullChange)
    }

    fun onFullChange(full: Boolean?) {
        // Null counts as not full screen, so the view shows only while full screen is true.
        playerView.isVisible = full == true
    }

}
