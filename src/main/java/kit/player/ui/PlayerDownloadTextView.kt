/*
 * Shows the download state of the player's current media item as text, and is enabled only while
 * the player has a downloader. Attaching a player, switching the downloader and changing the model
 * all lead to addListener. addListener resets the text, cancels any earlier registration and, in
 * the view's lifecycle scope, resolves the media id, registers a new listener for it and reads the
 * stored download. The listener's onDownload turns each state into a string and marks that a
 * report arrived, so the stored state read afterwards does not overwrite it. Detaching removes the
 * listener and cancels the pending job.
 */
package kit.player.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.annotation.MainThread
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import kit.R
import kit.ext.getString
import kit.ext.isMainThread
import kit.ext.toByteFormat
import kit.player.IPlayer
import kit.player.downloader.IPlayerDownloader
import kit.player.impl.exoplayer.IExoPlayerMode
import kit.player.ui.config.IPlayerViewConfig
import kit.player.ui.config.OnlyFullPlayerViewListener
import kit.widget.Text
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

open class PlayerDownloadTextView : Text,
    OnlyFullPlayerViewListener {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context, attrs, defStyleAttr
    )

    /**
     * Kept so onFullChange can read the enableDownload flag; null while no player is attached.
     */
    private var playerConfig: IPlayerViewConfig<MediaItem, IExoPlayerMode>? = null

    override fun onAttachPlayer(config: IPlayerViewConfig<MediaItem, IExoPlayerMode>) {
        playerConfig = config
        super.onAttachPlayer(config)
        // Passing null as the old downloader sends attach through the same enable, dim and
        // registration path as a downloader switch.
        onDownloaderChange(config.player, null, config.player.downloader)
    }

    override fun onDownloaderChange(
        player: IPlayer<MediaItem, IExoPlayerMode>,
        old: IPlayerDownloader<MediaItem>?,
        downloader: IPlayerDownloader<MediaItem>?
    ) {
        super.onDownloaderChange(player, old, downloader)
        old?.removeListener(listener)
        // Removing from the new downloader as well keeps the listener from being registered twice
        // when the same downloader comes again.
        downloader?.removeListener(listener)
        if (downloader == null) {
            this.isEnabled = false
            // With no downloader the view is disabled and drawn at 40% opacity, and no listener is
            // registered.
            this.alpha = 0.4f
        } else {
            this.isEnabled = true
            this.alpha = 1f
            if (player.hasModel) {
                // hasModel is checked first, because currentModel throws without a model.
                addListener(player, player.currentModel)
            }
        }
    }

    override fun onDetachedPlayer(config: IPlayerViewConfig<MediaItem, IExoPlayerMode>) {
        super.onDetachedPlayer(config)
        playerConfig = null
        config.player.downloader?.removeListener(listener)
        // Cancelling stops a lookup that is still running from going on after detach.
        addListenerJob?.cancel()
    }

    override val playerView: View
        get() = this

    override fun onFullChange(full: Boolean?) {
        // Stay hidden unless the player config enables downloads
        if (playerConfig?.configData?.value?.enableDownload == true) {
            super.onFullChange(full)
        } else {
            this.visibility = View.GONE
        }
    }

    override suspend fun onModelChange(
        scope: CoroutineScope,
        player: IPlayer<MediaItem, IExoPlayerMode>,
        oldModel: IExoPlayerMode?,
        newModel: IExoPlayerMode
    ) {
        super.onModelChange(scope, player, oldModel, newModel)
        addListener(player, newModel)
    }

    /**
     * Holds the media id with the listener registered for it, or null before any model's id is known.
     */
    private var listener: Pair<String, IPlayerDownloader.IListener<MediaItem>>? = null
    /**
     * The running registration; each addListener call cancels the one before, so only the latest
     * model's lookup can finish.
     */
    private var addListenerJob: Job? = null

    /** Set by each report the listener gets, so a lookup knows whether one came while it ran. */
    private var reported = false
    private fun addListener(
        player: IPlayer<MediaItem, IExoPlayerMode>,
        newModel: IExoPlayerMode
    ) {
        // Without a downloader there is nothing to listen to, and the text stays as it was.
        val downloader = player.downloader ?: return
        downloader.removeListener(listener)
        // Shows the no-cache text until the new item's state is known.
        text = getString(R.string.player_download_no_cache)
        addListenerJob?.cancel()
        // If the view has no lifecycle owner yet, no job starts and no listener is registered for
        // this model.
        addListenerJob = this@PlayerDownloadTextView.findViewTreeLifecycleOwner()?.lifecycleScope?.launch {
            val mediaId = newModel.getMediaId(this, player)
            // Registered before the lookup, so a change made while the lookup runs is still reported.
            listener = mediaId to createListener()
            // Cleared before registering, so only reports that arrive from here on stop the stored
            // state from being applied.
            reported = false
            downloader.addListener(listener)
            // Look up the cached download off the main thread
            val cache =  if (isMainThread()) {
                withContext(Dispatchers.IO) {
                    downloader.getDownload(mediaId)
                }
            } else {
                downloader.getDownload(mediaId)
            }
            // Apply the stored download state, unless a report came during the lookup: that one is
            // at least as new, and any later ones follow it in order.
            if (!reported) cache?.let {
                listener?.second?.onDownload(it)
            }
        }
    }

    /**
     * Only onDownload adds behaviour; the two list callbacks just call the interface defaults.
     */
    internal fun createListener(): IPlayerDownloader.IListener<MediaItem> = object : IPlayerDownloader.IListener<MediaItem> {
        @MainThread
        override suspend fun onCurrentDownloadList(downloadList: List<IPlayerDownloader.DownloadInfo<MediaItem>>) {
            super.onCurrentDownloadList(downloadList)
        }

        @MainThread
        override suspend fun onAllDownloadList(downloadList: List<IPlayerDownloader.DownloadInfo<MediaItem>>) {
            super.onAllDownloadList(downloadList)
        }

        // Marks reported before the text changes, so a lookup still running in addListener skips
        // its stored state.
        override suspend fun onDownload(downloadInfo: IPlayerDownloader.DownloadInfo<MediaItem>) {
            super.onDownload(downloadInfo)
            reported = true
            // Because the when is used as a value, it must cover every State; adding a state
            // breaks compilation until it gets a text. Downloading shows the downloaded byte count
            // instead of a fixed string.
            text = when (downloadInfo.state) {
                IPlayerDownloader.State.Queued -> getString(R.string.player_download_wait)
                IPlayerDownloader.State.Stopped -> getString(R.string.player_download_stop)
                IPlayerDownloader.State.Downloading -> downloadInfo.downloadedCount.toByteFormat()
                IPlayerDownloader.State.Completed -> getString(R.string.player_download_complete)
                IPlayerDownloader.State.Failed -> getString(R.string.player_download_fail)
                IPlayerDownloader.State.Removing -> getString(R.string.player_download_delete_ing)
                IPlayerDownloader.State.Removed -> getString(R.string.player_download_no_cache)
                IPlayerDownloader.State.Restarting -> getString(R.string.player_download_restart)
            }
        }
    }
}
