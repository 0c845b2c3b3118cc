package kit.player

import android.content.Context
import android.view.SurfaceView
import android.view.TextureView
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.cronet.CronetDataSource
import androidx.media3.datasource.cronet.CronetUtil
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import java.util.concurrent.Executors
import kit.player.downloader.IPlayerDownloader
import kit.player.impl.exoplayer.ExoPlayerImpl
import kit.player.impl.exoplayer.IExoPlayerMode
import kotlinx.coroutines.CoroutineScope

/**
 * A common interface describing a media player.
 *
 * Provides operations for controlling playback, managing playlist models, handling
 * downloads, configuring UI integrations, and reporting lifecycle/status events.
 *
 * @param Media Platform-specific media type (for example, Android's `MediaItem`).
 * @param Model Model representing an item in the playlist. Must implement [IModel].
 */
interface IPlayer<Media, Model : IPlayer.IModel<Media>> {
    /**
     * A coroutine scope tied to the player's lifecycle.
     */
    val scope: CoroutineScope

    /**
     * The registered event listeners.
     *
     * Listeners receive callbacks for model changes, ticks,
     * track changes, download events, and lifecycle updates.
     */
    val listeners: List<IListener<Media, Model>>

    /**
     * The currently active model.
     *
     * Updated whenever the player switches to a different [IModel]
     * during playback or playlist navigation.
     */
    val currentModel: Model

    /**
     * Indicates whether the player has an active model.
     */
    val hasModel: Boolean

    /**
     * The list of models representing the player's playlist.
     *
     * Modifying this property replaces the entire playlist.
     */
    var models: List<Model>

    /**
     * The interval between [IListener.onTick] callbacks.
     *
     * Setting this value will adjust the player's tick scheduling frequency.
     */
    var tickIntervalMillis: Long

    /**
     * The output volume ranging from 0.0 (muted) to 1.0 (maximum output).
     */
    var volume: Float

    /**
     * The playback speed multiplier.
     *
     * Values above 1.0 increase speed, values below 1.0 slow it down.
     */
    var speed: Float

    /**
     * The total duration of the active model in milliseconds.
     */
    val duration: Long

    /**
     * The current playback position in milliseconds.
     *
     * Setting this value performs a seek operation.
     */
    var currentPosition: Long

    /**
     * The buffered playback position in milliseconds.
     *
     * Indicates how far the actual media data has been preloaded.
     */
    val bufferedPosition: Long

    /**
     * The current high-level state of the active model.
     *
     * Examples include buffering, playing, paused, or error.
     */
    val currentModelState: ModelState

    /**
     * The active downloader responsible for fetching media data.
     *
     * May be `null` if no downloader is configured.
     */
    var downloader: IPlayerDownloader<Media>?

    /**
     * The current download information associated with the playing model.
     */
    val download: IPlayerDownloader.DownloadInfo<Media>?

    /**
     * The current playlist repeat mode.
     *
     * Determines how the player loops through the playlist.
     */
    var repeatMode: RepeatMode

    /**
     * The current video size represented as a triple:
     * `(width, height, unappliedRotationDegrees)`.
     *
     * The pixel aspect ratio is reported separately via [IListener.onVideoSizeChange].
     */
    val videoSize: Triple<Int, Int, Int>

    /**
     * Prepares the playlist starting at the specified index.
     *
     * @param index The index of the model to prepare.
     * @param position An optional start position in milliseconds.
     * @param awaitDownload Whether to wait for the model's download.
     */
    fun prepare(index: Int, position: Long = 0L, awaitDownload: Boolean = false)

    /** Begins playback of the prepared model. */
    fun play()

    /** Pauses playback without releasing resources. */
    fun pause()

    /** Stops playback. */
    fun stop()

    /**
     * Advances to the next model in the playlist.
     *
     * @param position Optional start position for the next model.
     * @param awaitDownload Whether to wait for the model's download.
     */
    fun next(position: Long = 0L, awaitDownload: Boolean = false)

    /**
     * Switches to the previous model in the playlist.
     *
     * @param position Optional start position for the previous model.
     * @param awaitDownload Whether to wait for the model's download.
     */
    fun previous(position: Long = 0L, awaitDownload: Boolean = false)

    /** Registers a new event listener. */
    fun addListener(listener: IListener<Media, Model>?)

    /** Unregisters a previously added listener. */
    fun removeListener(listener: IListener<Media, Model>?)

    /**
     * Starts emitting tick callbacks.
     *
     * Should be invoked when UI-related updates (timers, progress UI) need to begin.
     */
    fun startTick()

    /** Stops emitting tick callbacks. */
    fun stopTick()

    /**
     * Attaches the player to a `TextureView` for video rendering.
     */
    fun attachTextureView(view: TextureView?)

    /**
     * Attaches the player to a `SurfaceView` for video rendering.
     */
    fun attachSurfaceView(view: SurfaceView?)

    /**
     * Overrides the selected track of [trackGroup] with [format].
     */
    fun setOverrideTrack(trackGroup: TrackGroup, format: TrackGroup.TrackFormat)

    /**
     * Adds a model to the preload list.
     *
     * Useful for warming caches, prefetching data, or loading metadata ahead of playback.
     */
    fun addPreloadModel(model: Model)

    /**
     * Returns the preloaded result for a given model, if available.
     *
     * @return A preloaded value associated with [model], or `null` if none exists.
     */
    fun getPreloadModel(model: Model): Any?

    /**
     * Removes a model from the preload list.
     */
    fun removePreloadModel(model: Model)

    /**
     * Clears all preloaded models.
     */
    fun clearPreload()

    /**
     * Releases all resources used by the player.
     *
     * After release, the player must not be used.
     */
    fun release()

    /**
     * A high-level playback state indicator for a model.
     */
    sealed interface ModelState {
        /** The model is being prepared but not yet ready for playback. */
        data object Prepare : ModelState {}

        /** Playback is in progress. */
        data object Play : ModelState {}

        /** Playback is currently paused. */
        data object Pause : ModelState {}

        /** The player is buffering additional media data. */
        data object Buffer : ModelState {}

        /** Playback has reached the end of the media. */
        data object End : ModelState {}

        /** An error has occurred during preparation or playback. */
        data object Error : ModelState {}

        /** The player has stopped. */
        data object Stop : ModelState {}
    }

    /**
     * Defines how playback repeats or shuffles items in a playlist.
     */
    sealed interface RepeatMode {

        /**
         * Plays the current item repeatedly as a single-item loop.
         */
        data object One : RepeatMode

        /**
         * Loops through all playlist items.
         */
        data object All : RepeatMode

        /**
         * Disables repeat mode, playing the playlist sequentially once.
         */
        data object Off : RepeatMode

        /**
         * Plays items in a shuffled order.
         */
        data object Shuffle : RepeatMode
    }

    /**
     * Represents a group of selectable tracks (e.g., audio, video, text channels).
     *
     * @property origin The platform-specific backing object from the underlying player SDK.
     * @property formatList The list of available track formats within this group.
     */
    data class TrackGroup(
        val origin: Any,
        val formatList: List<TrackFormat>
    ) {
        /**
         * Describes a single selectable track format.
         *
         * @property origin The platform-specific backing format object.
         */
        data class TrackFormat(
            val origin: Any,
        )
    }

    /**
     * Interface representing a logical media model within the player.
     *
     * @param Media The platform-specific media type (e.g., Android's `MediaItem`).
     */
    interface IModel<Media> {
        /**
         * Returns the identifier of the model's media.
         */
        suspend fun getMediaId(scope: CoroutineScope, player: IPlayer<Media, *>): String

        /**
         * Returns the playable media instance for this model using the given media identifier.
         */
        suspend fun getMedia(scope: CoroutineScope, player: IPlayer<Media, *>, mediaId: String): Media

        /**
         * Returns the media instance intended for download.
         * Defaults to [getMedia] unless overridden by a model-specific implementation.
         */
        suspend fun getDownloadMedia(scope: CoroutineScope, player: IPlayer<Media, *>, mediaId: String): Media? {
            // By default downloads fetch the same media that is played. Override this when the
            // downloadable source differs from the streaming one, for example a different URI or
            // format for the same mediaId.
            return getMedia(scope, player, mediaId)
        }

        /**
         * Returns optional extra binary data associated with the media.
         */
        suspend fun getMediaExtra(scope: CoroutineScope, player: IPlayer<Media, *>, mediaId: String): ByteArray? {
            // Null means the media has no extra binary payload, so a model that needs none does
            // not have to override this.
            return null
        }

        /**
         * Returns the playback position (in milliseconds) this model should start from.
         * Returns `0` by default, meaning playback begins from the start.
         */
        suspend fun getPlayPosition(
            scope: CoroutineScope,
            player: IPlayer<Media, *>,
            mediaId: String,
            media: Media
        ): Long {
            // A default of 0 starts every model from the beginning. Override this to resume from a
            // saved position; the value is in milliseconds, like currentPosition.
            return 0L
        }

        /**
         * A human-readable title of the model, typically used for UI display.
         */
        suspend fun getTitle(scope: CoroutineScope, player: IPlayer<Media, *>): String? {
            // Null means the model provides no title, so UI must be ready to show nothing or a
            // fallback.
            return null
        }

        /**
         * A short title or abbreviated label for compact UI.
         */
        suspend fun getShortTitle(scope: CoroutineScope, player: IPlayer<Media, *>): String? {
            // Null means no compact label; UI has to handle this separately from getTitle, which
            // may return a value while this one does not.
            return null
        }

        /**
         * A cover image or artwork for this model.
         *
         * The returned type is implementation-defined.
         */
        suspend fun getCover(scope: CoroutineScope, player: IPlayer<Media, *>): Any? {
            // Null means no artwork. When a value is returned its type is up to the model, so
            // consumers must check what they receive before using it.
            return null
        }

        /**
         * Called when this model has been attached to the player.
         */
        suspend fun onModelAttachedToPlayer(scope: CoroutineScope, player: IPlayer<Media, *>) {
            // Default implementation does nothing.
        }

        /**
         * Called when this model is detached from the player.
         */
        suspend fun onModelDetachedFromPlayer(scope: CoroutineScope, player: IPlayer<Media, *>) {
            // Default implementation does nothing.
        }
    }

    /**
     * Listener interface for observing changes, state updates, and lifecycle events
     * related to an [IPlayer] instance and its associated [IModel]s.
     *
     * @param Media The platform-specific media type (e.g., ExoPlayer MediaItem).
     * @param Model The model type implementing [IModel] associated with the player.
     */
    interface IListener<Media, Model : IModel<Media>> {

        /**
         * Called when attached to the player.
         *
         * @param player The player instance invoking this callback.
         */
        fun onAttached(player: IPlayer<Media, Model>) {
            // Default: no-op
        }

        /**
         * Called when detached from the player.
         *
         * @param player The player instance invoking this callback.
         */
        fun onDetached(player: IPlayer<Media, Model>) {
            // Default: no-op
        }

        /**
         * Called when the list of models associated with the player has changed.
         *
         * @param player The player instance.
         * @param oldModels Previous list of models.
         * @param newModels New list of models.
         */
        fun onModelsChange(player: IPlayer<Media, Model>, oldModels: List<Model>, newModels: List<Model>) {
            // Default: no-op
        }

        /**
         * Periodic tick callback invoked while ticking is started.
         *
         * Intended for UI refresh, progress updates, or time-based logic.
         *
         * @param scope Coroutine scope for suspendable work.
         * @param player The player instance.
         */
        suspend fun onTick(scope: CoroutineScope, player: IPlayer<Media, Model>) {
            // Default: no-op
        }

        /**
         * Called when the player switches from one model to another.
         *
         * @param scope Coroutine scope for async operations.
         * @param player The player instance.
         * @param oldModel Previously active model (may be `null`).
         * @param newModel Newly activated model.
         */
        suspend fun onModelChange(
            scope: CoroutineScope,
            player: IPlayer<Media, Model>,
            oldModel: Model?,
            newModel: Model,
        ) {
            // Default: no-op
        }

        /**
         * Called when the player begins preparing a model for playback.
         *
         * @param scope Coroutine scope for async work.
         * @param player The player instance.
         * @param model The model being prepared.
         */
        suspend fun onPrepareModel(
            scope: CoroutineScope,
            player: IPlayer<Media, Model>,
            model: Model,
        ) {
            // Default: no-op
        }

        /**
         * Called when the player initiates loading of a model.
         *
         * @param scope Coroutine scope for asynchronous operations.
         * @param player The player instance.
         * @param model The model whose loading has started.
         * @param downloadInfo Download metadata if available, otherwise `null`.
         */
        suspend fun onStartLoadModel(
            scope: CoroutineScope,
            player: IPlayer<Media, Model>,
            model: Model,
            downloadInfo: IPlayerDownloader.DownloadInfo<Media>?
        ) {
            // Default: no-op
        }

        /**
         * Called when the player's current model state changes.
         *
         * @param player The player instance.
         * @param state The updated model playback [ModelState].
         */
        fun onModelState(player: IPlayer<Media, Model>, state: ModelState) {
            // Default: no-op
        }

        /**
         * Called when a playback or model loading error occurs.
         *
         * @param player The player instance.
         * @param error The throwable representing the error.
         */
        fun onError(player: IPlayer<Media, Model>, error: Throwable) {
            // Default: no-op
        }

        /**
         * Called when the playback speed changes.
         *
         * @param player The player instance.
         * @param speed The new playback speed multiplier.
         */
        fun onSpeedChange(player: IPlayer<Media, Model>, speed: Float) {
            // Default: no-op
        }

        /**
         * Called when the video dimensions change.
         *
         * @param player The player instance.
         * @param width The new video width in pixels.
         * @param height The new video height in pixels.
         * @param unAppliedRotationDegrees Rotation that has not been applied to the surface.
         * @param pixelWidthHeightRatio Pixel aspect ratio.
         */
        fun onVideoSizeChange(
            player: IPlayer<Media, Model>,
            width: Int,
            height: Int,
            unAppliedRotationDegrees: Int,
            pixelWidthHeightRatio: Float
        ) {
            // Default: no-op
        }

        /**
         * Called when the player's repeat mode changes.
         *
         * @param player The player instance.
         * @param repeatMode The new repeat mode.
         */
        fun onRepeatMode(player: IPlayer<Media, Model>, repeatMode: RepeatMode) {
            // Default: no-op
        }

        /**
         * Called when the player renders the first frame of video on the screen.
         *
         * @param player The player instance.
         */
        fun onRenderedFirstFrame(player: IPlayer<Media, Model>) {
            // Default: no-op
        }

        /**
         * Called when the associated downloader changes.
         *
         * @param player The player instance.
         * @param old The previous downloader (may be `null`).
         * @param downloader The new downloader (may be `null`).
         */
        fun onDownloaderChange(
            player: IPlayer<Media, Model>,
            old: IPlayerDownloader<Media>?,
            downloader: IPlayerDownloader<Media>?
        ) {
            // Default: no-op
        }

        /**
         * Called when the player detects or updates available track groups.
         *
         * @param player The player instance.
         * @param groups The list of available tracks.
         */
        fun onTracksChanged(player: IPlayer<Media, Model>, groups: List<TrackGroup>) {
            // Default: no-op
        }

        /**
         * Called when the player is being released, allowing listeners to perform
         * cleanup tasks.
         *
         * @param player The player instance.
         */
        suspend fun onReleasePlayer(player: IPlayer<Media, Model>) {
            // Default: no-op
        }
    }

    /**
     * This factory fixes Media to MediaItem and requires models to implement IExoPlayerMode, so
     * any model list handed to the result must satisfy that bound.
     */
    companion object {
        /**
         * Creates an [IPlayer] backed by ExoPlayer with optional customization
         * through [impl].
         *
         * @param Model The playlist model type.
         * @param context Android context used for initializing ExoPlayer.
         * @param impl A custom implementation, or a default ExoPlayer-based player.
         * @return A ready-to-use [IPlayer] instance.
         */
        fun <Model : IExoPlayerMode> exoPlayer(
            context: Context,
            impl: IPlayer<MediaItem, Model> = run {
                // The application context lives as long as the process. It is used for the
                // ExoPlayer builder and the network stack so that these objects, which may outlive
                // a screen, do not hold on to an Activity. The track selector and ExoPlayerImpl
                // below receive context as passed.
                val applicationContext = context.applicationContext
                // Passing true as the second argument to setAudioAttributes lets ExoPlayer request
                // and handle audio focus itself. It then pauses or lowers volume when another app
                // takes focus, so callers need no separate focus handling. The music and media
                // attributes tell the system how to route and mix this output.
                val builder = ExoPlayer.Builder(applicationContext)
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                            .setUsage(C.USAGE_MEDIA)
                            .build(),
                        true
                    )
                    .setTrackSelector(DefaultTrackSelector(context).also {
                        // Parameters.Builder(context) starts from defaults derived from the
                        // device, such as display size and caption preferences, instead of fixed
                        // values. Built without changes, these defaults are what track selection
                        // uses until setOverrideTrack is called.
                        it.setParameters(DefaultTrackSelector.Parameters.Builder(context).build())
                    })
                // Route network requests through Cronet when it is available on the device
                val cronetEngine = CronetUtil.buildCronetEngine(applicationContext)
                // buildCronetEngine returns null when no Cronet provider is available on the
                // device. In that case the builder keeps ExoPlayer's default media source factory
                // and its default HTTP stack, so playback still works without Cronet.
                if (cronetEngine != null) {
                    // Cronet is wrapped in DefaultDataSource.Factory rather than installed
                    // directly. The wrapper sends http and https URIs to Cronet and still resolves
                    // file, asset and content URIs locally, which a bare Cronet factory cannot
                    // read. Cronet callbacks are delivered on the single-thread executor created
                    // here.
                    builder.setMediaSourceFactory(
                        DefaultMediaSourceFactory(applicationContext).setDataSourceFactory(
                            DefaultDataSource.Factory(
                                applicationContext,
                                CronetDataSource.Factory(cronetEngine, Executors.newSingleThreadExecutor())
                            )
                        )
                    )
                }
                // build() is called once here. The resulting ExoPlayer is handed only to
                // ExoPlayerImpl, and no other reference to it is kept in this factory.
                ExoPlayerImpl(context, builder.build())
            }
        ): IPlayer<MediaItem, Model> {
            // The default value of impl is evaluated only when the caller omits it. Passing a
            // custom impl therefore skips building ExoPlayer, the track selector and the Cronet
            // engine entirely, and context goes unused.
            return impl
        }
    }
}
