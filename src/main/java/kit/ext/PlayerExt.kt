/*
 * Provides helpers around an IPlayer, its downloader and a playback history table. createExoPlayer
 * builds an ExoPlayer with music audio attributes and, when Cronet can be built, a Cronet-backed
 * data source. The playback helpers queue, retry and seek models, and report index and state.
 * Other helpers tie the player and downloader to lifecycles, views and list adapters, and chain a
 * download of the next model after each completed one. History rows are written through
 * playerHistoryDao under a single mutex, and createPreloadMediaSource returns a progressive source
 * that has already started loading.
 */
package kit.ext

import android.content.Context
import android.os.Looper
import android.view.View
import androidx.annotation.OptIn
import androidx.annotation.RawRes
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.cronet.CronetDataSource
import androidx.media3.datasource.cronet.CronetUtil
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRendererCapabilitiesList
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.offline.DownloadRequest
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.source.preload.PreloadException
import androidx.media3.exoplayer.source.preload.PreloadMediaSource
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.DefaultAllocator
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import androidx.sqlite.db.SimpleSQLiteQuery
import java.util.concurrent.Executors
import kit.player.IPlayer
import kit.player.downloader.IPlayerDownloader
import kit.player.history.PlayerHistoryDao
import kit.player.history.PlayerHistoryTable
import kit.player.impl.exoplayer.IExoPlayerMode
import kit.player.ui.config.IExoPlayerViewListener
import kit.player.ui.config.IPlayerViewConfig
import kit.player.ui.config.impl.ExoPlayerViewConfigImpl
import kit.recyclerview.BindingAdapter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Defaults are set first and block runs after them, so anything the caller sets in block replaces
 * them. The true flag lets ExoPlayer manage audio focus itself. The track selector uses the given
 * context, while the builder and network stack use the application context.
 */
@OptIn(UnstableApi::class)
inline fun createExoPlayer(context: Context, block: ExoPlayer.Builder.() -> Unit = {}): ExoPlayer {
    return ExoPlayer.Builder(context.applicationContext).apply {
            setAudioAttributes(
                androidx.media3.common.AudioAttributes.Builder()
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).setUsage(C.USAGE_MEDIA).build(), true
            )
            setTrackSelector(DefaultTrackSelector(context).apply {
                setParameters(DefaultTrackSelector.Parameters.Builder(context).build())
            })
            // CronetUtil returns null when no Cronet provider is available. In that case the
            // builder keeps its default media source factory and default HTTP stack.
            val cronetEngine = CronetUtil.buildCronetEngine(context.applicationContext)
            if (cronetEngine != null) {
                setMediaSourceFactory(
                    DefaultMediaSourceFactory(context.applicationContext).setDataSourceFactory(
                        DefaultDataSource.Factory(
                            context.applicationContext,
                            CronetDataSource.Factory(cronetEngine, Executors.newSingleThreadExecutor())
                        )
                    )
                )
            }
        }.apply(block).build()
}

fun <Media, Model : IPlayer.IModel<Media>> IPlayer<Media, Model>.playModel(
    model: Model,
    play: Boolean = true,
    position: Long = 0,
) {
    // Replaces the whole list and prepares it at position. With play false it waits, paused there,
    // for play(), so a start position given with play false is kept.
    models = mutableListOf(model)
    prepare(index = 0, position = position)
    if (play) {
        play()
    }
}

/**
 * Prepare and Buffer count as playing, so this reports that playback is wanted, not that sound is
 * coming out. The when has no else branch, so any new ModelState must be classified here before
 * this compiles.
 */
fun <Media, Model : IPlayer.IModel<Media>> IPlayer<Media, Model>.isPlaying(): Boolean = when (currentModelState) {
    IPlayer.ModelState.Prepare, IPlayer.ModelState.Buffer, IPlayer.ModelState.Play -> true
    IPlayer.ModelState.Pause, IPlayer.ModelState.Stop, IPlayer.ModelState.End, IPlayer.ModelState.Error -> false
}

/**
 * The hasModel guard matters: without it the -1 returned by currentIndex would equal lastIndex of
 * an empty list and report true.
 */
fun <Media, Model : IPlayer.IModel<Media>> IPlayer<Media, Model>.isLastIndex(): Boolean {
    return if (!hasModel) {
        false
    } else {
        (currentIndex == models.lastIndex)
    }
}

fun <Media, Model : IPlayer.IModel<Media>> IPlayer<Media, Model>.isFirstIndex(): Boolean {
    return if (!hasModel) {
        false
    } else {
        (currentIndex == 0)
    }
}

/**
 * indexOf compares with equals and scans linearly. With duplicate models it returns the first
 * match. If currentModel has been removed from models, it returns -1 even though hasModel is true.
 */
val <Media, Model : IPlayer.IModel<Media>> IPlayer<Media, Model>.currentIndex: Int
    get() {
        return if (!hasModel) {
            -1
        } else {
            models.indexOf(currentModel)
        }
    }

/**
 * This is the loading subset of isPlaying: Prepare and Buffer only.
 */
fun <Media, Model : IPlayer.IModel<Media>> IPlayer<Media, Model>.isBuffering(): Boolean = when (currentModelState) {
    IPlayer.ModelState.Prepare, IPlayer.ModelState.Buffer -> true
    else -> false
}

/**
 * The call is ignored when duration is not positive or the fraction is outside 0..1. The product
 * is truncated. For example, duration 200000 and 0.25 set currentPosition to 50000.
 */
fun <Media, Model : IPlayer.IModel<Media>> IPlayer<Media, Model>.seekPercentage(percentage: Float) {
    if (duration > 0) {
        if (percentage in 0f..1f) {
            currentPosition = (duration * percentage).toLong()
        }
    }
}

fun <Media, Model : IPlayer.IModel<Media>> IPlayer<Media, Model>.retry(
    position: Long = currentPosition,
    mustDownload: Boolean = false
) {
    // mustDownload is passed as awaitDownload, so the same index is prepared again from the given
    // position; a list only queued (no current model yet) starts at its first model.
    prepare(index = currentIndex.coerceAtLeast(0), position = position, awaitDownload = mustDownload)
    // play is called unconditionally, so retry always resumes playback, even if the player was
    // paused before.
    play()
}

/**
 * The observer is added right away and also returned, so the caller can remove it. onStop pauses
 * and onDestroy releases, and nothing resumes playback on start, so after a stop the player stays
 * paused until play is called.
 */
fun <Media, Model : IPlayer.IModel<Media>> IPlayer<Media, Model>.bindLifecycleHelper(lifecycle: Lifecycle): DefaultLifecycleObserver {
    return object : DefaultLifecycleObserver {
        override fun onStop(owner: LifecycleOwner) {
            super.onStop(owner)
            pause()
        }

        override fun onDestroy(owner: LifecycleOwner) {
            super.onDestroy(owner)
            release()
        }
    }.apply { lifecycle.addObserver(this) }
}

/**
 * This replaces any earlier downloader. addOrResumeDownload and bindAutoDownloadNext read
 * downloader when they run, so this must be called before them or they do nothing.
 */
fun <Media, Model : IPlayer.IModel<Media>> IPlayer<Media, Model>.bindDownloadHelper(
    impl: IPlayerDownloader<Media>
): IPlayerDownloader<Media> {
    downloader = impl
    return impl
}

/**
 * The resource id is embedded as its decimal value after the rawresource scheme.
 */
fun rawResToPath(@RawRes rawRes: Int): String {
    return "rawresource:///$rawRes"
}

fun assetResToPath(assetsPath: String): String {
    return "asset:///" + assetsPath.trimStart('/')
}

/**
 * Throws IllegalArgumentException when the item has no local configuration. The uri, custom cache
 * key, mime type and stream keys are copied, and data travels with the request as opaque bytes.
 */
@OptIn(UnstableApi::class)
fun MediaItem.toDownloadRequest(mediaId: String, data: ByteArray?): DownloadRequest {
    val configuration = requireNotNull(localConfiguration) { "MediaItem uri is null: $this" }
    return DownloadRequest.Builder(mediaId, configuration.uri).apply {
        setCustomCacheKey(configuration.customCacheKey)
        setMimeType(configuration.mimeType)
        setStreamKeys(configuration.streamKeys)
        setData(data)
    }.build()
}

/**
 * Only views reached by this single forEachAll pass get a listener. Calling this twice on the same
 * tree adds a second listener to each matching view.
 */
fun <Model : IExoPlayerMode> IPlayer<MediaItem, Model>.bindPlayerView(
    view: View,
    config: IPlayerViewConfig<MediaItem, Model> = ExoPlayerViewConfigImpl(this)
): IPlayerViewConfig<MediaItem, Model> {
    view.forEachAll {
        //附加到窗口时注册到[config],分离时移除
        if (this is IExoPlayerViewListener) {
            addOnAttachStateChangeListener(PlayerViewAttachListener(this, config))
        }
    }
    return config
}

/**
 * Returns false when no downloader is bound. The existing-download lookup runs on Dispatchers.IO
 * when called from the main thread. An existing download goes to resumeDownload, whose result is
 * returned. Otherwise the media is taken from getDownloadMedia, falling back to getMedia, and the
 * call returns true after adding it.
 */
suspend fun <Model : IExoPlayerMode> IPlayer<MediaItem, Model>.addOrResumeDownload(
    scope: CoroutineScope,
    model: Model,
    pauseOther: Boolean = false,
    pauseReason: Int = -99
): Boolean {
    val localDownloader = downloader ?: return false
    val mediaId = model.getMediaId(scope, this)
    val cache = if (isMainThread()) {
        withContext(Dispatchers.IO) {
            localDownloader.getDownload(mediaId)
        }
    } else {
        localDownloader.getDownload(mediaId)
    }
    //需要时先暂停其他下载任务
    if (pauseOther) {
        // When cache is null, as for new media, pauseOtherDownload takes its null branch and
        // pauses every download, and pauseReason is not used.
        localDownloader.pauseOtherDownload(cache, pauseReason = pauseReason)
    }
    if (null != cache) {
        return localDownloader.resumeDownload(cache)
    }
    val media =
        (model.getDownloadMedia(scope, this, mediaId) ?: model.getMedia(scope, this, mediaId))
    val extra = model.getMediaExtra(scope, this, mediaId)
    localDownloader.addDownload(mediaId, media, extra)
    return true
}

/**
 * Does nothing if no downloader is bound yet. The chain follows the player's currentIndex at the
 * time each download completes, not the position of the model that completed.
 */
fun <Model : IExoPlayerMode> IPlayer<MediaItem, Model>.bindAutoDownloadNext() {
    val localDownloader = downloader ?: return
    //当前任务下载完成后继续下载下一个
    val listener = object : IPlayerDownloader.IListener<MediaItem> {
        override suspend fun onDownload(info: IPlayerDownloader.DownloadInfo<MediaItem>) {
            if (info.state != IPlayerDownloader.State.Completed) {
                return
            }
            // getOrNull stops the chain after the last model. When currentIndex is -1, the first
            // model is the one downloaded next.
            val next = models.getOrNull(currentIndex + 1) ?: return
            addOrResumeDownload(scope, next)
        }
    }
    // The same pair instance must be kept, because onReleasePlayer removes it by that reference.
    val pair = Pair(null, listener)
    localDownloader.addListener(pair)
    // Replays the player's current download through the listener, so a download that completed
    // before this binding still starts the next one.
    scope.launch {
        download?.let { listener.onDownload(it) }
    }
    addListener(object : IPlayer.IListener<MediaItem, Model> {
        override suspend fun onStartLoadModel(
            scope: CoroutineScope,
            player: IPlayer<MediaItem, Model>,
            model: Model,
            downloadInfo: IPlayerDownloader.DownloadInfo<MediaItem>?
        ) {
            // Launched in the callback's scope, so onStartLoadModel returns without waiting for
            // the download lookup.
            scope.launch {
                download?.let { listener.onDownload(it) }
            }
        }

        override suspend fun onReleasePlayer(player: IPlayer<MediaItem, Model>) {
            localDownloader.removeListener(pair)
        }
    })
}

/**
 * Lifecycle replays missed events to a newly added observer, so startListener runs even if the
 * owner is already past CREATED. stopListener runs on destroy.
 */
fun <Media : Any, Data> IPlayerDownloader<Media>.bindAdapter(
    lifecycle: LifecycleOwner,
    adapter: BindingAdapter<Data>,
    listener: PlayerDownloadAdapterListener<Data, Media>
) {
    lifecycle.lifecycle.addObserver(object : DefaultLifecycleObserver {
        override fun onCreate(owner: LifecycleOwner) {
            super.onCreate(owner)
            listener.startListener(lifecycle, adapter, this@bindAdapter)
        }

        override fun onDestroy(owner: LifecycleOwner) {
            super.onDestroy(owner)
            listener.stopListener()
        }
    })
}

/**
 * Returns true only when a resume was actually requested. If the download is already Downloading,
 * the other downloads can still be paused, but the call returns false. Any state rejected by
 * canResume returns false before anything is paused.
 */
suspend fun <Media> IPlayerDownloader<Media>.resumeDownload(
    download: IPlayerDownloader.DownloadInfo<Media>,
    pauseOther: Boolean = false,
    pauseReason: Int = -98
): Boolean {
    val downloading = download.state == IPlayerDownloader.State.Downloading
    if (!downloading && !download.canResume()) {
        return false
    }
    if (pauseOther) {
        pauseOtherDownload(download, pauseReason)
    }
    if (!downloading) {
        resumeDownload(download.mediaId)
        return true
    }
    return false
}

/**
 * Resumable means any state other than Completed, Downloading, Removing and Removed.
 */
fun <Media> IPlayerDownloader.DownloadInfo<Media>.canResume(): Boolean =
    state != IPlayerDownloader.State.Completed && state != IPlayerDownloader.State.Downloading && state != IPlayerDownloader.State.Removing && state != IPlayerDownloader.State.Removed

/**
 * Pausable states are exactly Downloading, Restarting and Queued.
 */
fun <Media> IPlayerDownloader.DownloadInfo<Media>.canPause(): Boolean =
    state == IPlayerDownloader.State.Downloading || state == IPlayerDownloader.State.Restarting || state == IPlayerDownloader.State.Queued

/**
 * Both branches do the same work, and the first only moves it onto Dispatchers.IO when called from
 * the main thread. With a null download, every download is paused without pauseReason. Otherwise
 * each pausable download whose mediaId differs is paused with pauseReason.
 */
suspend fun <Media> IPlayerDownloader<Media>.pauseOtherDownload(
    download: IPlayerDownloader.DownloadInfo<Media>?,
    pauseReason: Int = -97
) = if (isMainThread()) {
    withContext(Dispatchers.IO) {
        if (null == download) {
            pauseDownloads()
        } else {
            getCurrentDownloads().forEach { info ->
                if (info.mediaId != download.mediaId && info.canPause()) {
                    pauseDownload(info.mediaId, pauseReason)
                }
            }
        }
    }
} else {
    if (null == download) {
        pauseDownloads()
    } else {
        getCurrentDownloads().forEach { info ->
            if (info.mediaId != download.mediaId && info.canPause()) {
                pauseDownload(info.mediaId, pauseReason)
            }
        }
    }
}

/**
 * The dao is read from internalDb on every access, not cached here.
 */
private val playerHistoryDao: PlayerHistoryDao get() = internalDb.playerHistoryDao

/**
 * Nothing is saved once the player's scope is no longer active. The save runs in a launched
 * coroutine, so callers do not wait for the database write. The createTimeMs of 0 is replaced by
 * saveOrUpdate.
 */
fun <Media, Model : IPlayer.IModel<Media>> IPlayer<Media, Model>.bindHistorySaveToDb(model: Model) {
    if (!scope.isActive) {
        return
    }
    // currentPosition and duration are read at the moment the state changed, before the
    // suspending id and title lookups, by which time the player may be on the next model.
    val position = currentPosition
    val duration = this.duration
    scope.launch {
        val mediaId = model.getMediaId(this, this@bindHistorySaveToDb)
        PlayerHistoryTable(
            mediaId = mediaId,
            uri = mediaId,
            title = model.getTitle(this, this@bindHistorySaveToDb),
            position = position,
            duration = duration,
            createTimeMs = 0L,
            updateTimeMs = currentTimeMillis,
        ).saveOrUpdate()
    }
}

/**
 * Progress is saved on Pause, Stop and End. The listener is returned so the caller can remove it
 * later.
 */
fun <Media, Model : IPlayer.IModel<Media>> IPlayer<Media, Model>.bindHistory(): IPlayer.IListener<Media, Model> {
    return object : IPlayer.IListener<Media, Model> {
        override fun onModelState(player: IPlayer<Media, Model>, state: IPlayer.ModelState) {
            //暂停、停止或播放结束时保存播放进度
            if (state == IPlayer.ModelState.Pause || state == IPlayer.ModelState.Stop || state == IPlayer.ModelState.End) {
                bindHistorySaveToDb(player.currentModel)
            }
        }
    }.apply(::addListener)
}

fun loadPlayerHistory(
    columnValue: Array<Any> = arrayOf(),/*按主键匹配的值*/
    limit: Int = -1,
): LiveData<List<PlayerHistoryTable>> {
    // This row is built only to read its primaryKeyName, and its values never reach the query.
    val temp = PlayerHistoryTable("", "", "", null, null)
    // Rows are ordered by updateTimeMs descending, so the most recently saved progress comes
    // first. limit and the following -1 are passed through unchanged.
    return playerHistoryDao.queryListToLiveData(
        simpleSqlQuery(
            //历史表的主键名与表名
            temp.primaryKeyName,
            columnValue,
            "updateTimeMs",
            SqlQueryOrder.Desc,
            limit,
            -1,
            PlayerHistoryTable::class.java.tableName(),
        )
    )
}

/**
 * Counts every row of the history table with a raw SQL query.
 */
suspend fun loadPlayerHistoryCount(
) = playerHistoryDao.count(SimpleSQLiteQuery("SELECT COUNT(*) FROM ${PlayerHistoryTable::class.java.tableName()}"))

/**
 * One mutex is shared by all saveOrUpdate calls, whichever row they write.
 */
private val playerHistoryMutex by lazy { Mutex() }

/**
 * The lock is held across the lookup and the insert or update, so two saves of the same key cannot
 * both insert. Passing the row as owner makes a nested save of the same instance throw
 * IllegalStateException instead of deadlocking. For example, a first save at 1000 inserts with
 * create and update both 1000, and a later save at 5000 updates with update 5000 and create kept
 * at 1000. The receiver's time fields are modified in place.
 */
suspend fun PlayerHistoryTable.saveOrUpdate() {
    playerHistoryMutex.withLock(this) {
        val cache = playerHistoryDao.queryFirst(
            simpleSqlQuery(
                //按主键查询已保存的记录
                primaryKeyName,
                arrayOf(primaryKeyValue),
                tableName = tableName
            )
        )
        val now = currentTimeMillis
        updateTimeMs = now
        if (null == cache) {
            createTimeMs = now
            playerHistoryDao.insert(this@saveOrUpdate)
        } else {
            playerHistoryDao.update(this@saveOrUpdate.copy(createTimeMs = cache.createTimeMs))
        }
    }
}

/**
 * The list is spread into a single vararg delete call.
 */
suspend fun List<PlayerHistoryTable>.deleteAll() = playerHistoryDao.delete(*this.toTypedArray())

suspend fun PlayerHistoryTable.delete() = playerHistoryDao.delete(this)

/**
 * Every PreloadControl callback returns true, so preloading continues through preparation, track
 * selection and loading until the load control stops it. Preload errors and hand-over to the
 * player are ignored.
 */
@UnstableApi
fun createPreloadMediaSource(mediaItem: MediaItem, startPosition: Long, playbackLooper: Looper): MediaSource {
    val preloadControl: PreloadMediaSource.PreloadControl =
        object : PreloadMediaSource.PreloadControl {
            override fun onSourcePrepared(mediaSource: PreloadMediaSource): Boolean {
                return true
            }

            override fun onTracksSelected(mediaSource: PreloadMediaSource): Boolean {
                return true
            }

            override fun onContinueLoadingRequested(
                mediaSource: PreloadMediaSource,
                bufferedPositionUs: Long
            ): Boolean {
                return true
            }

            override fun onUsedByPlayer(mediaSource: PreloadMediaSource) {}

            override fun onPreloadError(error: PreloadException, mediaSource: PreloadMediaSource) {}
        }
    // The true argument makes the allocator trim its memory when it is reset.
    val allocator = DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE)
    val bandwidthMeter: DefaultBandwidthMeter = DefaultBandwidthMeter.Builder(app).build()
    val mediaSourceFactory: ProgressiveMediaSource.Factory =
        ProgressiveMediaSource.Factory(DefaultDataSource.Factory(app))
    val trackSelector: DefaultTrackSelector = DefaultTrackSelector(app)
    // The track selector must be initialised before the preload source can select tracks. Its
    // invalidation callback does nothing.
    trackSelector.init({}, bandwidthMeter)
    val preloadMediaSourceFactory: PreloadMediaSource.Factory = PreloadMediaSource.Factory(
        mediaSourceFactory,
        preloadControl,
        trackSelector,
        bandwidthMeter,
        DefaultRendererCapabilitiesList.Factory(DefaultRenderersFactory(app)).createRendererCapabilitiesList().rendererCapabilities,
        DefaultLoadControl.Builder().setAllocator(allocator).build(),
        // The player that plays the source must play on this looper.
        playbackLooper
    )
    return preloadMediaSourceFactory.createMediaSource(mediaItem).apply {
        // startPosition is in milliseconds and preload expects microseconds, so 1500 becomes
        // 1500000.
        preload(startPosition * 1000)
    }
}
