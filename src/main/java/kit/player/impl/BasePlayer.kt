/*
 * Keeps a list of models, the current model and its state, listeners, a repeat mode, a preload
 * cache and a periodic tick, and runs all its work in one main-thread coroutine scope. prepare
 * cancels any running preparation, pauses the previous download, selects the model at the given
 * index and launches BasePlayerPrepare with the old and new model, the position and the
 * awaitDownload flag. checkDownload looks up or queues a download for the current model and can
 * suspend until the downloader reports it finished, stopped or failed. next and previous pick an
 * index from repeatMode and go back through prepare, and every state change is broadcast through
 * doListener. release takes the player down in a fixed order and cancels the scope last.
 */
package kit.player.impl

import android.os.SystemClock
import kit.ext.currentIndex
import kit.ext.isFirstIndex
import kit.ext.isLastIndex
import kit.ext.isMainThread
import kit.player.IPlayer
import kit.player.downloader.IPlayerDownloader
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * 由于释放播放器, 取消下载
 */
private const val DOWNLOAD_REASON_RELEASE = -55

/**
 * 由于替换, 取消下载
 */
private const val DOWNLOAD_REASON_REPLACE = -66

/**
 * # 播放器基类, 实现基本的API
 * @see IPlayer
 */
abstract class BasePlayer<Media, Model : IPlayer.IModel<Media>> : IPlayer<Media, Model> {

    /**
     * Created on first use; MainScope runs on the main dispatcher with a SupervisorJob, so one
     * failed child does not cancel the others.
     */
    private val _scope by lazy {
        MainScope()
    }

    override val scope: CoroutineScope
        get() = _scope

    private var _downloader: IPlayerDownloader<Media>? = null
    /**
     * The setter detaches the current wait listener from the old downloader and reports both old
     * and new values; it does not register anything on the new downloader.
     */
    override var downloader: IPlayerDownloader<Media>?
        get() = _downloader
        set(value) {
            val old = _downloader
            _downloader = value
            old?.removeListener(checkDownloadListener)
            doListener { player, listener ->
                listener.onDownloaderChange(player, old, value)
            }
        }

    /**
     * Listener of the latest checkDownload wait, paired with the media id it waits for; each new
     * wait overwrites it, and it is removed when the wait ends, on prepare and on downloader
     * change.
     */
    private var checkDownloadListener: Pair<String, IPlayerDownloader.IListener<Media>>? = null
    internal var _download: IPlayerDownloader.DownloadInfo<Media>? = null
    override val download: IPlayerDownloader.DownloadInfo<Media>?
        get() = _download

    private var _repeatMode: IPlayer.RepeatMode = IPlayer.RepeatMode.Off
    override var repeatMode: IPlayer.RepeatMode
        get() = _repeatMode
        set(value) {
            _repeatMode = value
            doListener { player, listener ->
                listener.onRepeatMode(player, _repeatMode)
            }
        }

    /**
     * Keyed by model, so lookups rely on Model's equals and hashCode; only non-null results of
     * onCreatePreloadModel are stored.
     */
    private val preloadMap = hashMapOf<Model, Any?>()

    private var prepareJob: Job? = null

    private val _listeners = mutableListOf<IPlayer.IListener<Media, Model>>()
    override val listeners: List<IPlayer.IListener<Media, Model>>
        get() = _listeners

    private var _currentModel: Model? = null
    /**
     * Throws when nothing is selected, so check hasModel first; prepare leaves it null when the
     * index is outside models.
     */
    override val currentModel: Model
        get() = _currentModel ?: throw IllegalArgumentException("no playing model")
    private var _currentModelState: IPlayer.ModelState? = null
    /**
     * Reads as Stop until updateModelState has set a state.
     */
    override val currentModelState: IPlayer.ModelState
        get() = _currentModelState ?: IPlayer.ModelState.Stop
    override val hasModel: Boolean
        get() = _currentModel != null

    private var _models: MutableList<Model> = mutableListOf()
    /**
     * The setter copies into a new mutable list, so later changes to the caller's list are not
     * seen; the current model is not reselected.
     */
    override var models: List<Model>
        get() = _models
        set(value) {
            val old = _models
            _models = value.toMutableList()
            doListener { player, listener ->
                listener.onModelsChange(player, old, value)
            }
        }

    /**
     * Read on every tick pass, so a change applies from the next tick.
     */
    override var tickIntervalMillis: Long = 1000L

    private var _tickJob: Job? = null

    override fun prepare(
        index: Int,
        position: Long,
        awaitDownload: Boolean,
    ) {
        // The wait listener is removed before the pause, so a Stopped event caused by this pause
        // does not reach the old wait.
        downloader?.removeListener(checkDownloadListener)
        download?.mediaId?.let {
            downloader?.pauseDownload(it, DOWNLOAD_REASON_REPLACE)
        }
        // Cancelling the prepare job also cancels a suspended checkDownload, whose cancellation
        // handler removes its listener.
        stop()
        val oldModel = _currentModel
        _download = null
        // getOrNull makes an out-of-range index select nothing: with 3 models, index 5 leaves
        // hasModel false, the old model is detached and nothing is prepared.
        _currentModel = models.getOrNull(index)
        if (!hasModel) {
            scope.launch {
                oldModel?.onModelDetachedFromPlayer(this, this@BasePlayer)
            }
            return
        }
        val newModel = currentModel
        // Kept so stop can cancel this preparation.
        prepareJob = scope.launch {
            BasePlayerPrepare(oldModel, this@BasePlayer, newModel, awaitDownload, position)(this)
        }
    }

    /**
     * Returns the downloader's existing entry for the current model's media id; without one,
     * returns null unless mustDownload, in which case it queues a download and suspends until that
     * download ends. No downloader gives null.
     */
    open suspend fun checkDownload(
        scope: CoroutineScope,
        mustDownload: Boolean,
    ): IPlayerDownloader.DownloadInfo<Media>? {
        val dl = downloader ?: return null
        val needPrepareModel = currentModel
        val needPrepareMediaId = needPrepareModel.getMediaId(scope, this@BasePlayer)
        // On the main thread the lookup runs on the IO dispatcher, so it does not block the main
        // thread.
        val cache = when (isMainThread()) {
            true -> withContext(Dispatchers.IO) {
                dl.getDownload(needPrepareMediaId)
            }

            else -> dl.getDownload(needPrepareMediaId)
        }
        if (cache != null) {
            return cache
        } else if (!mustDownload) return null
        // The download uses getDownloadMedia, falling back to getMedia when that returns null.
        val newDownload = needPrepareModel.getDownloadMedia(
            scope = scope,
            player = this@BasePlayer,
            mediaId = needPrepareMediaId,
        ) ?: needPrepareModel.getMedia(
            scope = scope,
            player = this@BasePlayer,
            mediaId = needPrepareMediaId,
        )
        // 加入下载
        val extra = needPrepareModel.getMediaExtra(
            scope = scope,
            player = this@BasePlayer,
            mediaId = needPrepareMediaId
        )
        dl.addDownload(needPrepareMediaId, newDownload, extra)
        // 等待下载完成
        return suspendCancellableCoroutine { continuation ->
            continuation.invokeOnCancellation {
                // Runs when the waiting coroutine is cancelled, for example by stop during a new
                // prepare.
                dl.removeListener(checkDownloadListener)
            }
            // The listener can receive events for other media ids; each handler ignores those.
            checkDownloadListener = Pair(needPrepareMediaId, object :
                IPlayerDownloader.IListener<Media> {

                // Progress and the other states are ignored; only completed, stopped and failed
                // end the wait.
                override suspend fun onDownload(download: IPlayerDownloader.DownloadInfo<Media>) = when (download.state) {
                    // Completed resumes with the finished download.
                    IPlayerDownloader.State.Completed -> onComplete(download)
                    IPlayerDownloader.State.Stopped -> onPause(download)
                    IPlayerDownloader.State.Failed -> onError(download, IllegalStateException("download failed: ${download.mediaId}"))
                    else -> Unit
                }

                fun onComplete(
                    download: IPlayerDownloader.DownloadInfo<Media>,
                ) {
                    if (download.mediaId != needPrepareMediaId) return
                    dl.removeListener(checkDownloadListener)
                    continuation.resume(download)
                }

                fun onPause(
                    download: IPlayerDownloader.DownloadInfo<Media>,
                ) {
                    if (download.mediaId != needPrepareMediaId) return
                    // Resuming a continuation that is already resumed or cancelled would throw, so
                    // a late event is dropped.
                    if (continuation.isCancelled || continuation.isCompleted) return
                    dl.removeListener(checkDownloadListener)
                    // A stopped download ends the wait with null instead of an error.
                    continuation.resume(null)
                }

                fun onError(download: IPlayerDownloader.DownloadInfo<Media>, error: Throwable) {
                    if (download.mediaId != needPrepareMediaId) return
                    if (continuation.isCompleted || continuation.isCancelled) return
                    dl.removeListener(checkDownloadListener)
                    // The error is thrown from the suspension point into the caller of
                    // checkDownload.
                    continuation.resumeWithException(error)
                }
            })
            dl.addListener(checkDownloadListener)
        }
    }

    /**
     * Only the preparation is cancelled; the tick loop keeps running.
     */
    override fun stop() {
        if (prepareJob?.isActive == true) {
            prepareJob?.cancel()
        }
    }

    /**
     * # 准备下一个
     * @see IPlayer.repeatMode 循环模式
     */
    override fun next(position: Long, awaitDownload: Boolean) {
        if (!hasModel) return
        // With 3 models at index 2: All goes to 0, Off does nothing, One rewinds to 0 without
        // preparing again.
        when (repeatMode) {
            IPlayer.RepeatMode.All -> when (isLastIndex()) {
                true -> prepare(0, position, awaitDownload)
                else -> prepare(currentIndex + 1, position, awaitDownload)
            }

            IPlayer.RepeatMode.One -> currentPosition = 0
            IPlayer.RepeatMode.Off -> if (!isLastIndex()) prepare(
                index = currentIndex + 1,
                position = position,
                awaitDownload = awaitDownload,
            )

            IPlayer.RepeatMode.Shuffle -> {
                // maxOf keeps the range non-empty when models is empty; picking the current index
                // rewinds instead, so with a single model Shuffle always rewinds.
                val newIndex = (0..maxOf(models.lastIndex, 0)).random()
                when (newIndex == currentIndex) {
                    true -> currentPosition = 0
                    else -> prepare(
                        index = newIndex,
                        position = position,
                        awaitDownload = awaitDownload,
                    )
                }
            }
        }
    }

    /**
     * # 准备上一个
     * @see IPlayer.repeatMode 循环模式
     */
    override fun previous(position: Long, awaitDownload: Boolean) {
        if (!hasModel) return
        when (repeatMode) {
            // Mirrors next: from index 0, All wraps to models.lastIndex and Off stays put.
            IPlayer.RepeatMode.All -> when (isFirstIndex()) {
                true -> prepare(models.lastIndex, position, awaitDownload)
                else -> prepare(currentIndex - 1, position, awaitDownload)
            }

            IPlayer.RepeatMode.One -> currentPosition = 0
            IPlayer.RepeatMode.Off -> if (!isFirstIndex()) prepare(
                index = currentIndex - 1,
                position = position,
                awaitDownload = awaitDownload,
            )

            IPlayer.RepeatMode.Shuffle -> {
                val newIndex = (0..maxOf(models.lastIndex, 0)).random()
                when (newIndex == currentIndex) {
                    true -> currentPosition = 0
                    else -> prepare(
                        index = newIndex,
                        position = position,
                        awaitDownload = awaitDownload,
                    )
                }
            }
        }
    }

    /**
     * # 开始准备时
     */
    abstract suspend fun onStartPrepare(
        scope: CoroutineScope,
        player: IPlayer<Media, Model>,
        model: Model,
        position: Long,
        download: IPlayerDownloader.DownloadInfo<Media>?,
    )

    /**
     * # 添加监听
     */
    override fun addListener(listener: IPlayer.IListener<Media, Model>?) {
        listener ?: return
        // Duplicates are ignored, so onAttached runs once per listener.
        if (listener !in _listeners) {
            _listeners.add(listener)
            listener.onAttached(this@BasePlayer)
        }
    }

    /**
     * # 删除监听
     */
    override fun removeListener(listener: IPlayer.IListener<Media, Model>?) {
        listener ?: return
        if (listener in _listeners) {
            // onDetached runs while the listener is still in the list.
            listener.onDetached(this@BasePlayer)
            _listeners.remove(listener)
        }
    }

    inline fun doListener(action: (IPlayer<Media, Model>, IPlayer.IListener<Media, Model>) -> Unit) {
        // Iterates over a copy, so a listener may add or remove listeners inside its callback
        // without breaking the loop.
        listeners.toList().forEach {
            action(this, it)
        }
    }

    /**
     * # 启动 tick 推送
     */
    override fun startTick() {
        // Calling again while the loop runs starts no second loop.
        if (_tickJob?.isActive == true) return
        _tickJob = scope.launch {
            while (isActive) {
                // 控制推送间隔
                val begin = SystemClock.elapsedRealtime()
                // 推送给监听
                doListener { player, listener ->
                    listener.onTick(this, player)
                }
                val end = SystemClock.elapsedRealtime()
                val useTime = end - begin
                // Callback time is subtracted from the interval: 1000 ms with 300 ms of callbacks
                // waits 700 ms; at 1200 ms the next tick starts at once.
                val leftInterval = tickIntervalMillis - useTime
                if (leftInterval > 0) delay(leftInterval)
            }
        }
    }

    open fun sendOnceTick() {
        // Pushes one extra tick in a new coroutine, only while the tick loop is active.
        if (_tickJob?.isActive == true) scope.launch {
            doListener { player, listener ->
                listener.onTick(this, player)
            }
        }
    }

    open fun updateModelState(state: IPlayer.ModelState) {
        // Setting the same state again notifies no one.
        if (_currentModelState != state) {
            _currentModelState = state
            doListener { player, listener ->
                listener.onModelState(player, state)
            }
        }
    }

    /**
     * # 停止 tick 推送
     */
    override fun stopTick() {
        if (_tickJob?.isActive == true) {
            _tickJob?.cancel()
            _tickJob = null
        }
    }

    override fun addPreloadModel(model: Model) {
        // The check sees only finished results, because creation runs later in a launched
        // coroutine.
        val cache = getPreloadModel(model)
        if (cache != null) return
        scope.launch {
            val newPreload = onCreatePreloadModel(this, model)
            newPreload ?: return@launch
            preloadMap[model] = newPreload
        }
    }

    override fun removePreloadModel(model: Model) {
        preloadMap.remove(model)
    }

    override fun getPreloadModel(model: Model): Any? {
        return preloadMap[model]
    }

    override fun clearPreload() {
        preloadMap.clear()
    }

    abstract suspend fun onCreatePreloadModel(scope: CoroutineScope, model: Model): Any?

    /**
     * # 释放播放器
     */
    final override fun release() {
        // Order matters: listeners hear onReleasePlayer before they are removed (each getting
        // onDetached), and the scope is cancelled only after onRelease has run.
        scope.launch {
            stop()
            stopTick()
            _currentModel?.onModelDetachedFromPlayer(this, this@BasePlayer)
            doListener { player, listener ->
                listener.onReleasePlayer(player)
            }
            listeners.toList().forEach {
                removeListener(it)
            }
            _listeners.clear()
            _models.clear()
            download?.mediaId?.let { id ->
                downloader?.pauseDownload(id, DOWNLOAD_REASON_RELEASE)
            }
            _download = null
            // Goes through the setter, which detaches the wait listener; the listener list is
            // already empty, so no one hears onDownloaderChange.
            downloader = null
            onRelease(this)
            // The scope is a lazy val and is not recreated, so later launches on it start no work.
            scope.cancel("player released")
        }
    }

    /**
     * Called from inside release's coroutine before the scope is cancelled.
     */
    open suspend fun onRelease(scope: CoroutineScope) = Unit
}
