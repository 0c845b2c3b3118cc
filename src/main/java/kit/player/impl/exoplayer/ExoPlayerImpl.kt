/*
 * Adapts a Media3 ExoPlayer to the BasePlayer contract by registering itself as the player's
 * listener and turning its callbacks into model states and listener events. Properties read
 * straight from the player, and negative times are clamped to zero. onStartPrepare chooses one of
 * three media paths: the download cache, a preloaded MediaSource, or a plain MediaItem.
 * checkStatus folds the ExoPlayer playback state and playWhenReady into a ModelState. Listener
 * events are always sent to a copy of the listener list.
 */
package kit.player.impl.exoplayer

import android.content.Context
import android.view.SurfaceView
import android.view.TextureView
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import kit.ext.createPreloadMediaSource
import kit.player.IPlayer
import kit.player.IPlayer.ModelState
import kit.player.downloader.IPlayerDownloader
import kit.player.downloader.impl.exoplayer.ExoPlayerDownloaderImpl
import kit.player.impl.BasePlayer
import kotlinx.coroutines.CoroutineScope
import kotlin.math.max

@UnstableApi
open class ExoPlayerImpl<Model : IExoPlayerMode>(
    val context: Context,
    exoPlayer: ExoPlayer,
) : BasePlayer<MediaItem, Model>(), Player.Listener {

    /**
     * The player is configured and subscribed only on first access, so every member that touches
     * realPlayer triggers this setup once.
     */
    open val realPlayer: ExoPlayer by lazy {
        exoPlayer.apply {
            setForegroundMode(true)
            setWakeMode(C.WAKE_MODE_NETWORK)
            addListener(this@ExoPlayerImpl)
        }
    }

    override var volume: Float
        get() = realPlayer.volume
        set(value) {
            realPlayer.volume = value
        }
    override var speed: Float
        get() = realPlayer.playbackParameters.speed
        set(value) {
            realPlayer.setPlaybackSpeed(value)
            // The listener list is copied before iterating so a listener can unregister during its
            // callback. The reported speed is read back from the player rather than taken from the
            // requested value.
            for (listener in listeners.toList()) {
                listener.onSpeedChange(this, realPlayer.playbackParameters.speed)
            }
        }
    /**
     * ExoPlayer reports C.TIME_UNSET, a negative value, when the duration is unknown, so callers
     * see 0 instead.
     */
    override val duration: Long
        get() = max(0L, realPlayer.duration)
    override var currentPosition: Long
        get() = max(0L, realPlayer.currentPosition)
        set(value) {
            realPlayer.seekTo(value)
        }
    override val bufferedPosition: Long
        get() = max(0L, realPlayer.bufferedPosition)
    /**
     * The values are ordered width, height, then the rotation the renderer has not applied.
     */
    override val videoSize: Triple<Int, Int, Int>
        get() = Triple(
            realPlayer.videoSize.width,
            realPlayer.videoSize.height,
            realPlayer.videoSize.unappliedRotationDegrees,
        )

    override fun play() {
        realPlayer.play()
    }

    override fun pause() {
        realPlayer.pause()
    }

    override fun stop() {
        // The base class stops first, then this class settles the model state and finally stops
        // ExoPlayer.
        super.stop()
        when (currentModelState) {
            // End and Stop are left as they are, so a finished model is not relabelled as stopped.
            ModelState.End, ModelState.Stop -> {}
            ModelState.Buffer, ModelState.Error, ModelState.Pause, ModelState.Play, ModelState.Prepare -> {
                updateModelState(ModelState.Stop)
            }
        }
        realPlayer.stop()
    }

    override fun attachTextureView(view: TextureView?) {
        // If the player lacks the surface command, the call does nothing, and that includes a null
        // view meant to detach.
        if (realPlayer.isCommandAvailable(Player.COMMAND_SET_VIDEO_SURFACE)) {
            realPlayer.setVideoTextureView(view)
        }
    }

    override fun attachSurfaceView(view: SurfaceView?) {
        if (realPlayer.isCommandAvailable(Player.COMMAND_SET_VIDEO_SURFACE)) {
            realPlayer.setVideoSurfaceView(view)
        }
    }

    override suspend fun onStartPrepare(
        scope: CoroutineScope,
        player: IPlayer<MediaItem, Model>,
        model: Model,
        position: Long,
        download: IPlayerDownloader.DownloadInfo<MediaItem>?,
    ) {
        val mediaId = model.getMediaId(scope, player)
        val realDownloader = downloader
        val downloadMedia = download?.media
        // Cache playback needs both downloaded media and the ExoPlayer downloader. With any other
        // downloader the download info is ignored and the streaming path runs.
        if (downloadMedia != null && realDownloader is ExoPlayerDownloaderImpl) {
            val playPosition = model.getPlayPosition(scope, player, mediaId, downloadMedia)
            // Reads downloaded content from the cache without writing new data to it
            val dataSourceFactory = CacheDataSource.Factory()
                .setCache(realDownloader.onCreateCache())
                .setUpstreamDataSourceFactory(DefaultHttpDataSource.Factory())
                .setCacheWriteDataSinkFactory(null)

            val mediaSource = DefaultMediaSourceFactory(dataSourceFactory)
                .createMediaSource(downloadMedia)

            // playPosition is the start position given with the source. The seek after prepare
            // then moves playback to the caller's position, so that value decides where playback
            // begins.
            realPlayer.setMediaSource(mediaSource, playPosition)
            realPlayer.prepare()
            realPlayer.seekTo(position)
        } else {
            val media = model.getMedia(scope, player, mediaId)
            val playPosition = model.getPlayPosition(scope, player, mediaId, media)
            // A preloaded source is removed from the preload store before use, so it is consumed
            // once and never shared by two preparations.
            val preloadMediaSource = getPreloadModel(model)
            if (preloadMediaSource is MediaSource) {
                removePreloadModel(model)
                realPlayer.setMediaSource(preloadMediaSource, playPosition)
            } else {
                // Without a preloaded source, ExoPlayer builds its own source from the MediaItem.
                realPlayer.setMediaItem(media, playPosition)
            }
            realPlayer.prepare()
            realPlayer.seekTo(position)
        }
    }

    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        super.onPlayWhenReadyChanged(playWhenReady, reason)
        // Both playWhenReady changes and playback-state changes rerun the same mapping, so the
        // model state follows either input.
        checkStatus()
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        super.onPlaybackStateChanged(playbackState)
        checkStatus()
        // The end of a model goes on as repeatMode says.
        if (playbackState == ExoPlayer.STATE_ENDED) next()
    }

    private fun checkStatus() {
        try {
            // The mapping runs READY to Play or Pause, BUFFERING to Buffer or Pause, and ENDED to
            // End. IDLE leaves the current state unchanged. For example, buffering while paused
            // reports Pause, not Buffer. Exceptions are printed and swallowed, so a failed update
            // never escapes the player callback.
            when (realPlayer.playbackState) {
                ExoPlayer.STATE_IDLE -> {}
                ExoPlayer.STATE_READY -> {
                    val playWhenReady = realPlayer.playWhenReady
                    val newState = when (playWhenReady) {
                        true -> ModelState.Play
                        false -> ModelState.Pause
                    }
                    updateModelState(newState)
                }

                ExoPlayer.STATE_BUFFERING -> {
                    val playWhenReady = realPlayer.playWhenReady
                    val newState = when (playWhenReady) {
                        true -> ModelState.Buffer
                        false -> ModelState.Pause
                    }
                    updateModelState(newState)
                }

                ExoPlayer.STATE_ENDED -> {
                    updateModelState(ModelState.End)
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * The preload source is built on the player's playback looper, using the model's own media and
     * position. onStartPrepare later picks it up.
     */
    override suspend fun onCreatePreloadModel(scope: CoroutineScope, model: Model): Any? {
        val mediaId = model.getMediaId(scope, this)
        val media = model.getMedia(scope, this, mediaId)
        val playPosition = model.getPlayPosition(scope, this, mediaId, media)
        return createPreloadMediaSource(media, playPosition, realPlayer.playbackLooper)
    }

    override fun onPlayerError(error: PlaybackException) {
        super.onPlayerError(error)
        // Error is set before listeners hear of the error, so they observe the Error state during
        // onError.
        updateModelState(ModelState.Error)
        for (listener in listeners.toList()) {
            listener.onError(this, error)
        }
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        super.onVideoSizeChanged(videoSize)
        for (listener in listeners.toList()) {
            listener.onVideoSizeChange(
                this,
                videoSize.width,
                videoSize.height,
                videoSize.unappliedRotationDegrees,
                videoSize.pixelWidthHeightRatio,
            )
        }
    }

    override fun onRenderedFirstFrame() {
        super.onRenderedFirstFrame()
        for (listener in listeners.toList()) {
            listener.onRenderedFirstFrame(this)
        }
    }

    override fun onTracksChanged(tracks: Tracks) {
        super.onTracksChanged(tracks)
        val groupList = mutableListOf<IPlayer.TrackGroup>()
        // Each wrapper keeps the original Tracks.Group as its origin, which setOverrideTrack casts
        // back. Groups with no tracks are dropped.
        tracks.groups.forEach { group ->
            val formats = mutableListOf<IPlayer.TrackGroup.TrackFormat>()
            for (i in 0 until group.length) {
                // Formats are added in track order, so a format's position in formatList matches
                // its track index in the group.
                val trackFormat = IPlayer.TrackGroup.TrackFormat(group.getTrackFormat(i))
                formats.add(trackFormat)
            }
            if (formats.isNotEmpty()) {
                groupList.add(
                    IPlayer.TrackGroup(group, formats)
                )
            }
        }
        for (listener in listeners.toList()) {
            listener.onTracksChanged(this, groupList)
        }
    }

    override fun setOverrideTrack(
        trackGroup: IPlayer.TrackGroup,
        format: IPlayer.TrackGroup.TrackFormat,
    ) {
        val builder = realPlayer.trackSelectionParameters.buildUpon()
        // The override's track index is the format's position in formatList. setOverrideForType
        // replaces any earlier override for the same track type.
        realPlayer.trackSelectionParameters = builder.setOverrideForType(
            TrackSelectionOverride(
                (trackGroup.origin as Tracks.Group).mediaTrackGroup,
                trackGroup.formatList.indexOf(format)
            )
        ).build()
    }

    override fun onEvents(player: Player, events: Player.Events) {
        super.onEvents(player, events)
        // One tick is sent for each batch of player events rather than once per individual event.
        sendOnceTick()
    }

    override suspend fun onRelease(scope: CoroutineScope) {
        // The base class releases its resources before ExoPlayer is released, so the player is
        // still valid during the base release.
        super.onRelease(scope)
        realPlayer.release()
    }
}
