/*
 * Shows a clickable text control that lets the user switch the player between alternative lines,
 * each line being a name paired with a list of playable models. Attaching to a player config
 * stores it, subscribes to its config data and installs the click handler, and detaching
 * unsubscribes. Visibility is recomputed from the config's line list whenever config data or
 * full-screen state changes, so a missing or empty list keeps the view hidden. A click builds
 * titles per line, hides the controls, opens a chooser dialog and loads the chosen line into the
 * player.
 */
package kit.player.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import kit.ext.onClick
import kit.player.IPlayer
import kit.player.downloader.IPlayerDownloader
import kit.player.impl.exoplayer.IExoPlayerMode
import kit.player.ui.config.IPlayerViewConfig
import kit.player.ui.config.OnlyFullPlayerViewListener
import kit.player.ui.dialog.CommonPlayerDialogFragment
import kit.widget.Text
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

open class PlayerLineUrlView : Text, OnlyFullPlayerViewListener {
    constructor(
        context: Context
    ) : super(
        context
    )

    constructor(
        context: Context,
        attrs: AttributeSet?
    ) : super(
        context, attrs
    )

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int
    ) : super(
        context,
        attrs,
        defStyleAttr
    )

    /**
     * Kept from onAttachPlayer so visibility updates, which receive only the config data or only
     * the full flag, can read the other value; null until the first attach.
     */
    private var playerConfig: IPlayerViewConfig<MediaItem, IExoPlayerMode>? = null

    /**
     * The view this listener reports as its player view is this text itself.
     */
    override val playerView: View
        get() = this

    override fun onAttachPlayer(config: IPlayerViewConfig<MediaItem, IExoPlayerMode>) {
        // The config is assigned before super.onAttachPlayer, so an onFullChange during attach
        // already sees the lines.
        playerConfig = config
        super.onAttachPlayer(config)
        // observeForever is not tied to a lifecycle, so this subscription stays active until
        // onDetachedPlayer removes it.
        config.configData.observeForever(::onConfigData)
        onClick click@{
            val lineUrlList = config.configData.value?.lineUrlList
            // The list is read at click time, so lines that arrive after attach are used; with no
            // lines the click does nothing.
            if (lineUrlList.isNullOrEmpty()) return@click
            val player = config.player
            // The work runs in the view tree's lifecycle scope, and that scope is what
            // getShortTitle receives as this; if no lifecycle owner is found, the click has no
            // effect.
            this@PlayerLineUrlView.findViewTreeLifecycleOwner()?.lifecycleScope?.launch {
                // Each line becomes (name, short titles of its models, -1)
                val dataList = lineUrlList.map { item ->
                    Triple(
                        item.first,
                        item.second.mapIndexed { index, model ->
                            model.getShortTitle(this, player = player) ?: "$index"
                        },
                        -1
                    )
                }
                // The player controls are hidden at once, without waiting, before the dialog is
                // shown.
                config.showOrHide(show = false, immediately = true)
                CommonPlayerDialogFragment.show(
                    it,
                    dataList = dataList,
                ) {
                    // The dialog result's first value indexes lineUrlList and its second is passed
                    // to prepare; picking (1, 2) replaces the player's models with the second
                    // line's models, prepares with 2 and starts playback.
                    player.models = lineUrlList[it.first].second
                    player.prepare(it.second)
                    player.play()
                }
            }
        }
    }

    override fun onDetachedPlayer(config: IPlayerViewConfig<MediaItem, IExoPlayerMode>) {
        super.onDetachedPlayer(config)
        // Undoes the observer registered in onAttachPlayer; playerConfig itself is not cleared
        // here.
        config.configData.removeObserver(::onConfigData)
    }

    private fun onConfigData(config: IPlayerViewConfig.Config?) {
        // A null config counts the same as an empty list, so the view is GONE until at least one
        // line exists; with lines it shows in full screen only.
        if (config?.lineUrlList.isNullOrEmpty()) visibility = View.GONE
        else super.onFullChange(playerConfig?.fullScreenData?.value)
    }

    /**
     * Full-screen changes go through onConfigData rather than straight to super, so a view with no
     * lines stays GONE even when entering full screen.
     */
    override fun onFullChange(full: Boolean?) {
        onConfigData(playerConfig?.configData?.value)
    }

    /**
     * Each callback from here to the end of the class only forwards to the inherited behavior
     * unchanged.
     */
    override fun onAttached(player: IPlayer<MediaItem, IExoPlayerMode>) {
        super.onAttached(player)
    }

    override fun onDetached(player: IPlayer<MediaItem, IExoPlayerMode>) {
        super.onDetached(player)
    }

    override fun onModelsChange(
        player: IPlayer<MediaItem, IExoPlayerMode>,
        oldModels: List<IExoPlayerMode>,
        newModels: List<IExoPlayerMode>
    ) {
        super.onModelsChange(player, oldModels, newModels)
    }

    override suspend fun onTick(scope: CoroutineScope, player: IPlayer<MediaItem, IExoPlayerMode>) {
        super.onTick(scope, player)
    }

    override suspend fun onModelChange(
        scope: CoroutineScope,
        player: IPlayer<MediaItem, IExoPlayerMode>,
        oldModel: IExoPlayerMode?,
        newModel: IExoPlayerMode
    ) {
        super.onModelChange(scope, player, oldModel, newModel)
    }

    override suspend fun onPrepareModel(
        scope: CoroutineScope,
        player: IPlayer<MediaItem, IExoPlayerMode>,
        model: IExoPlayerMode
    ) {
        super.onPrepareModel(scope, player, model)
    }

    override suspend fun onStartLoadModel(
        scope: CoroutineScope,
        player: IPlayer<MediaItem, IExoPlayerMode>,
        model: IExoPlayerMode,
        downloadInfo: IPlayerDownloader.DownloadInfo<MediaItem>?
    ) {
        super.onStartLoadModel(scope, player, model, downloadInfo)
    }

    override fun onModelState(
        player: IPlayer<MediaItem, IExoPlayerMode>,
        state: IPlayer.ModelState
    ) {
        super.onModelState(player, state)
    }

    override fun onError(player: IPlayer<MediaItem, IExoPlayerMode>, error: Throwable) {
        super.onError(player, error)
    }

    override fun onSpeedChange(player: IPlayer<MediaItem, IExoPlayerMode>, speed: Float) {
        super.onSpeedChange(player, speed)
    }

    override fun onVideoSizeChange(
        player: IPlayer<MediaItem, IExoPlayerMode>,
        width: Int,
        height: Int,
        unAppliedRotationDegrees: Int,
        pixelWidthHeightRatio: Float
    ) {
        super.onVideoSizeChange(player, width, height, unAppliedRotationDegrees, pixelWidthHeightRatio)
    }

    override fun onRepeatMode(
        player: IPlayer<MediaItem, IExoPlayerMode>,
        repeatMode: IPlayer.RepeatMode
    ) {
        super.onRepeatMode(player, repeatMode)
    }

    override fun onRenderedFirstFrame(player: IPlayer<MediaItem, IExoPlayerMode>) {
        super.onRenderedFirstFrame(player)
    }

    override fun onDownloaderChange(
        player: IPlayer<MediaItem, IExoPlayerMode>,
        old: IPlayerDownloader<MediaItem>?,
        downloader: IPlayerDownloader<MediaItem>?
    ) {
        super.onDownloaderChange(player, old, downloader)
    }

    override fun onTracksChanged(
        player: IPlayer<MediaItem, IExoPlayerMode>,
        groups: List<IPlayer.TrackGroup>
    ) {
        super.onTracksChanged(player, groups)
    }

    override suspend fun onReleasePlayer(player: IPlayer<MediaItem, IExoPlayerMode>) {
        super.onReleasePlayer(player)
    }
}
