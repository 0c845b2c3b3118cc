/*
 * Adapts a Media3 DownloadManager to the IPlayerDownloader contract for MediaItem downloads. The
 * manager is built lazily on first use from overridable hooks for the database provider, cache,
 * data source factory and executor, and one SimpleCache is shared per cache folder across all
 * instances. Manager callbacks record each change and report it to the registered listeners: first
 * the single download's state, then the refreshed current and full lists. A periodic loop also
 * re-reports the running downloads while any are active. Reports are built off the main thread
 * under one mutex, and listeners are called on Dispatchers.Main; queries read the download index,
 * and their callback forms run the same query inside a launched coroutine.
 */
package kit.player.downloader.impl.exoplayer

import android.annotation.SuppressLint
import android.content.Context
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.database.DatabaseProvider
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.Cache
import androidx.media3.datasource.cache.CacheEvictor
import androidx.media3.datasource.cache.NoOpCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadIndex
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.scheduler.Requirements
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kit.ext.isMainThread
import kit.ext.toDownloadRequest
import kit.player.downloader.IPlayerDownloader
import kit.player.downloader.impl.BasePlayerDownloader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * IPlayerDownloader一般实现
 */
@UnstableApi
open class ExoPlayerDownloaderImpl(val context: Context, cacheDirFile: File) :
    BasePlayerDownloader<MediaItem>(cacheDirFile), DownloadManager.Listener {
    /**
     * Shared by every instance for the life of the process, keyed by the cache folder's absolute
     * path, so two downloaders on the same folder get the same Cache object instead of each
     * opening its own.
     */
    private companion object {
        private val cacheMap = mutableMapOf<String, Cache>()
    }

    /**
     * Held while states are read and handed to the listeners, so reports reach them one at a time
     * in the order the changes came, and an older state never arrives after a newer one.
     */
    private val notifyMutex = Mutex()

    /** The last change of each download, so a change already followed by a newer one is not reported. */
    private val lastChanges = ConcurrentHashMap<String, Download>()

    /**
     * Reading this builds the download manager if it does not exist yet, because it goes through
     * the lazy property.
     */
    val downloadIndex: DownloadIndex get() = downloadManager.downloadIndex

    /** The executor given to the download manager, shut down on release. */
    private var executor: Executor? = null
    /**
     * The hooks run in argument order: database provider, cache, factory, executor. A new cache
     * asks for a second database provider of its own, so a default setup creates two
     * StandaloneDatabaseProvider objects. The executor is kept so release can shut it down.
     */
    open fun onCreateDownloadManager(): DownloadManager {
        return DownloadManager(
            context,
            onCreateDatabaseProvider(),
            onCreateCache(),
            onCreateFactory(),
            onCreateExecutor().also { executor = it }
        )
    }

    /** 创建下载工厂 */
    open fun onCreateFactory(): DataSource.Factory {
        // An HTTP data source with the library defaults, with no extra headers or timeouts set
        // here.
        return DefaultHttpDataSource.Factory()
    }

    /** 创建执行器 */
    open fun onCreateExecutor(): Executor {
        // One thread per available processor, for example 8 threads on an 8-core device; the
        // manager's own parallel limit still caps how many downloads run at once.
        return Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors())
    }

    /** 创建缓存控制,确保只使用一个 ，不然容易失败 */
    open fun onCreateCache(): Cache {
        // The absolute path is the key, so two File objects naming the same folder resolve to one
        // entry.
        val path = cacheDirFile.absolutePath
        return cacheMap.getOrPut(path) {
            // The evictor and database provider hooks are only called when no cache exists yet for
            // this path; later instances reuse the stored cache and their hooks are not asked.
            SimpleCache(cacheDirFile, onCreateCacheEvictor(), onCreateDatabaseProvider())
        }
    }

    /** 创建缓存剔除策略 */
    open fun onCreateCacheEvictor(): CacheEvictor {
        // Nothing is ever evicted, so downloaded data stays in the cache until its download is
        // removed.
        return NoOpCacheEvictor()
    }

    /** 创建数据控制提供者 */
    open fun onCreateDatabaseProvider(): DatabaseProvider {
        // Each call makes a new provider over the app's standalone database.
        return StandaloneDatabaseProvider(context)
    }

    /**
     * Built on first access from any member that touches it, and registers this object as the
     * manager's listener, so callbacks start only after that first access.
     */
    val downloadManager by lazy {
        val value = onCreateDownloadManager()
        value.addListener(this)
        value
    }

    /**
     * Passes straight through to the manager; reading or writing it also forces the manager to be
     * built.
     */
    override var maxParallelDownloads: Int
        get() = downloadManager.maxParallelDownloads
        set(value) {
            downloadManager.maxParallelDownloads = value
        }

    /**
     * Only delegates to the listener's default behaviour.
     */
    override fun onInitialized(downloadManager: DownloadManager) {
        super.onInitialized(downloadManager)
    }

    override fun onDownloadsPausedChanged(
        downloadManager: DownloadManager,
        downloadsPaused: Boolean,
    ) {
        super.onDownloadsPausedChanged(downloadManager, downloadsPaused)
        // On pause the periodic loop stops and one run is launched. While the pause still holds,
        // onLoopRun returns right after its base step, so no states are reported.
        if (downloadsPaused) {
            cancelLoop()
            scope.launch { onLoopRun(this) }
        } else {
            // Lifting the pause restarts the periodic reports.
            startLoop()
        }
    }

    override fun onDownloadChanged(
        downloadManager: DownloadManager,
        download: Download,
        finalException: Exception?,
    ) {
        super.onDownloadChanged(downloadManager, download, finalException)
        // Every change goes through the ordered reporting path, so listeners see it even between
        // loop runs.
        updateDownloadListChange(download)
    }

    override fun onDownloadRemoved(downloadManager: DownloadManager, download: Download) {
        super.onDownloadRemoved(downloadManager, download)
        // The removed flag forces the reported state to Removed, whatever state the Download
        // object still carries.
        updateDownloadListChange(download, true)
    }

    override fun onIdle(downloadManager: DownloadManager) {
        super.onIdle(downloadManager)
    }

    override fun onRequirementsStateChanged(
        downloadManager: DownloadManager,
        requirements: Requirements,
        notMetRequirements: Int,
    ) {
        super.onRequirementsStateChanged(downloadManager, requirements, notMetRequirements)
    }

    override fun onWaitingForRequirementsChanged(
        downloadManager: DownloadManager,
        waitingForRequirements: Boolean,
    ) {
        super.onWaitingForRequirementsChanged(downloadManager, waitingForRequirements)
    }

    override suspend fun onLoopRun(scope: CoroutineScope) {
        super.onLoopRun(scope)
        // Nothing is reported while downloads are paused or the manager has nothing to do, so the
        // loop stays silent then.
        if (downloadManager.downloadsPaused || downloadManager.isIdle) return
        // Both branches take the mutex before doing any work, so loop reports cannot interleave
        // with the change reports built in updateDownloadListChange.
        if (isMainThread()) {
            // 主线程，则子线程回调
            notifyMutex.withLock { withContext(Dispatchers.IO) {
                val currentDownloads = downloadManager.currentDownloads
                listeners.toList().forEach { (key, listener) ->
                    currentDownloads.forEach {
                        // A listener registered with a null key receives every download; one with
                        // a key receives only the download with that request id.
                        if (key == null || key == it.request.id) {
                            // Built once per listener and download; the transfer rate comes from
                            // the base class helper, fed with the current byte count.
                            val downloadInfo = toDownloadInfo(it)
                            withContext(Dispatchers.Main) {
                                notifyListener(listener, downloadInfo)
                            }
                        }
                    }
                }
            } }
        } else notifyMutex.withLock {
            // Off the main thread the work already runs off main, so only the listener calls
            // switch to Dispatchers.Main.
            val currentDownloads = downloadManager.currentDownloads
            listeners.toList().forEach { (key, listener) ->
                currentDownloads.forEach {
                    if (key == null || key == it.request.id) {
                        val downloadInfo = toDownloadInfo(it)
                        withContext(Dispatchers.Main) {
                            notifyListener(listener, downloadInfo)
                        }
                    }
                }
            }
        }
    }

    /**
     * With a null download only the lists are refreshed. Example: with listener A keyed "a" and
     * listener B keyed null, a change to "b" gives A only the two lists, while B gets onDownload
     * for "b" and then the lists.
     */
    private fun updateDownloadListChange(download: Download?, removed: Boolean = false) {
        // Recorded before the coroutine starts, so a newer change arriving first replaces this
        // entry and makes the identity check below fail for the older report.
        download?.let { lastChanges[it.request.id] = it }
        // Launched on main, so the locks are taken in the order the changes came.
        scope.launch { notifyMutex.withLock { withContext(Dispatchers.IO) {
            listeners.toList().forEach { (key, listener) ->
                // A newer change of the same download is reported after this one, so this is skipped.
                if (download != null && lastChanges[download.request.id] === download) {
                    if (key == null || key == download.request.id) {
                        val downloadInfo = toDownloadInfo(download, removed)
                        withContext(Dispatchers.Main) {
                            notifyListener(listener, downloadInfo)
                        }
                    }
                }
                // The download index is read again for each listener, on the IO dispatcher, so
                // each one sees the index as it is at its turn.
                val downloads = getAllDownloads()
                val currentDownloads = downloadManager.currentDownloads.map {
                    toDownloadInfo(it)
                }
                withContext(Dispatchers.Main) {
                    notifyListeners(listener, currentDownloads, downloads)
                }
            }
        } } }
    }

    /** Hands one download's state to the listener. */
    private suspend fun notifyListener(
        listener: IPlayerDownloader.IListener<MediaItem>,
        downloadInfo: IPlayerDownloader.DownloadInfo<MediaItem>,
    ) {
        // Called from Dispatchers.Main by both reporting paths.
        listener.onDownload(downloadInfo)
    }

    /** Hands the refreshed current and full download lists to the listener. */
    private suspend fun notifyListeners(
        listener: IPlayerDownloader.IListener<MediaItem>,
        currentDownloads: List<IPlayerDownloader.DownloadInfo<MediaItem>>,
        downloads: List<IPlayerDownloader.DownloadInfo<MediaItem>>,
    ) {
        // The current list comes first and the full list second, for every listener.
        listener.onCurrentDownloadList(currentDownloads)
        listener.onAllDownloadList(downloads)
    }

    override fun addDownload(mediaId: String, media: MediaItem, extra: ByteArray?, reason: Int?) {
        // With no reason given, the stop reason is STOP_REASON_NONE, so the download may start.
        val stopReason = reason ?: Download.STOP_REASON_NONE
        // The MediaItem is turned into a download request carrying mediaId as its id and extra as
        // its custom data.
        downloadManager.addDownload(
            media.toDownloadRequest(
                mediaId, extra
            ), stopReason
        )
        // A paused manager is only resumed for a download meant to start; adding with a reason
        // leaves any global pause in place.
        if (stopReason == Download.STOP_REASON_NONE) {
            resumeDownloads()
        }
        // The manager's own onDownloadChanged reports the download itself, so only the lists are
        // refreshed here.
        updateDownloadListChange(null)
    }

    override fun getDownload(mediaId: String): IPlayerDownloader.DownloadInfo<MediaItem>? {
        // Reads the persisted index on the calling thread and returns null for an id it does not
        // know.
        val download = downloadIndex.getDownload(mediaId)
        return if (download != null) toDownloadInfo(download) else null
    }

    override fun getDownload(
        mediaId: String,
        block: suspend CoroutineScope.(info: IPlayerDownloader.DownloadInfo<MediaItem>?) -> Unit,
    ) {
        // The lookup runs inside the launched coroutine, not on the caller's thread.
        scope.launch {
            block(getDownload(mediaId))
        }
    }

    override fun getDownloads(vararg mediaId: String): List<IPlayerDownloader.DownloadInfo<MediaItem>> {
        val dataList = mutableListOf<IPlayerDownloader.DownloadInfo<MediaItem>>()
        // Unknown ids are skipped, so the result can be shorter than the input, and it keeps the
        // input order.
        mediaId.forEach {
            val download = getDownload(it)
            if (download != null) dataList.add(download)
        }
        return dataList
    }

    override fun getDownloads(
        mediaId: Array<String>,
        block: suspend CoroutineScope.(list: List<IPlayerDownloader.DownloadInfo<MediaItem>>) -> Unit,
    ) {
        scope.launch {
            block(getDownloads(*mediaId))
        }
    }

    @SuppressLint("WrongConstant")
    override fun getDownloadsByStates(states: List<IPlayerDownloader.State>): List<IPlayerDownloader.DownloadInfo<MediaItem>> {
        val tempDownloads = mutableListOf<IPlayerDownloader.DownloadInfo<MediaItem>>()
        // Each requested state maps to one stored state; Removed has none of its own here and
        // selects the downloads in the removing state. The cursor is closed by use after all rows
        // are read.
        downloadManager.downloadIndex.getDownloads(
            *states.map {
                when (it) {
                    IPlayerDownloader.State.Completed -> Download.STATE_COMPLETED
                    IPlayerDownloader.State.Downloading -> Download.STATE_DOWNLOADING
                    IPlayerDownloader.State.Failed -> Download.STATE_FAILED
                    IPlayerDownloader.State.Queued -> Download.STATE_QUEUED
                    IPlayerDownloader.State.Removing -> Download.STATE_REMOVING
                    IPlayerDownloader.State.Stopped -> Download.STATE_STOPPED
                    IPlayerDownloader.State.Restarting -> Download.STATE_RESTARTING
                    IPlayerDownloader.State.Removed -> Download.STATE_REMOVING
                }
            }.toIntArray()
        ).use {
            while (it.moveToNext()) {
                val download = it.download
                tempDownloads.add(toDownloadInfo(download))
            }
        }
        return tempDownloads
    }

    @SuppressLint("WrongConstant")
    override fun getDownloadsByStates(
        states: List<IPlayerDownloader.State>,
        block: suspend CoroutineScope.(list: List<IPlayerDownloader.DownloadInfo<MediaItem>>) -> Unit,
    ) {
        scope.launch {
            block(getDownloadsByStates(states))
        }
    }

    /**
     * Removed is left out because it selects the same removing rows as Removing and would list
     * them twice.
     */
    override fun getAllDownloads(): List<IPlayerDownloader.DownloadInfo<MediaItem>> {
        return getDownloadsByStates(
            listOf(
                IPlayerDownloader.State.Completed,
                IPlayerDownloader.State.Downloading,
                IPlayerDownloader.State.Failed,
                IPlayerDownloader.State.Queued,
                IPlayerDownloader.State.Removing,
                IPlayerDownloader.State.Restarting,
                IPlayerDownloader.State.Stopped,
            )
        )
    }

    override fun getAllDownloads(
        block: suspend CoroutineScope.(downloads: List<IPlayerDownloader.DownloadInfo<MediaItem>>) -> Unit,
    ) {
        // Same state list as the blocking form, handed to the launched query so the block gets the
        // result.
        getDownloadsByStates(
            listOf(
                IPlayerDownloader.State.Completed,
                IPlayerDownloader.State.Downloading,
                IPlayerDownloader.State.Failed,
                IPlayerDownloader.State.Queued,
                IPlayerDownloader.State.Removing,
                IPlayerDownloader.State.Restarting,
                IPlayerDownloader.State.Stopped,
            ), block
        )
    }

    override fun getCurrentDownloads(): MutableList<IPlayerDownloader.DownloadInfo<MediaItem>> {
        // Taken from the manager's in-memory list of downloads, not from the index, and copied
        // into a new mutable list.
        return downloadManager.currentDownloads.map {
            toDownloadInfo(it)
        }.toMutableList()
    }

    override fun getCurrentDownloads(
        block: suspend CoroutineScope.(downloads: List<IPlayerDownloader.DownloadInfo<MediaItem>>) -> Unit,
    ) {
        scope.launch {
            block(getCurrentDownloads())
        }
    }

    private fun toDownloadInfo(download: Download, removed: Boolean = false): IPlayerDownloader.DownloadInfo<MediaItem> {
        // The removed flag wins over the stored state; a state code outside the seven known ones
        // also maps to Removed. Example: a stopped download with removed false maps to Stopped and
        // is passed to the rate helper as not downloading.
        val state = if (removed) {
            IPlayerDownloader.State.Removed
        } else {
            when (download.state) {
                Download.STATE_COMPLETED -> IPlayerDownloader.State.Completed
                Download.STATE_DOWNLOADING -> IPlayerDownloader.State.Downloading
                Download.STATE_FAILED -> IPlayerDownloader.State.Failed
                Download.STATE_QUEUED -> IPlayerDownloader.State.Queued
                Download.STATE_REMOVING -> IPlayerDownloader.State.Removing
                Download.STATE_STOPPED -> IPlayerDownloader.State.Stopped
                Download.STATE_RESTARTING -> IPlayerDownloader.State.Restarting
                else -> IPlayerDownloader.State.Removed
            }
        }
        val id = download.request.id
        val downloadCount = download.bytesDownloaded
        return IPlayerDownloader.DownloadInfo<MediaItem>(
            mediaId = id,
            media = download.request.toMediaItem(),
            state = state,
            extra = download.request.data,
            downloadedCount = downloadCount,
            totalCount = download.contentLength,
            startTimeMs = download.startTimeMs,
            updateTimeMs = download.updateTimeMs,
            bytesPerMs = getDownloadBytesPerMs(id,downloadCount,state == IPlayerDownloader.State.Downloading)
        )
    }

    override fun removeDownload(mediaId: String) {
        // The listeners hear of it later through onDownloadRemoved.
        downloadManager.removeDownload(mediaId)
    }

    override fun resumeDownload(mediaId: String) {
        // Setting the stop reason to STOP_REASON_NONE clears the stop, then lifts the global pause
        // if one is set.
        downloadManager.setStopReason(mediaId, Download.STOP_REASON_NONE)
        // The global resume is still needed, because a download cleared of its stop reason does
        // not run while the whole manager is paused.
        resumeDownloads()
    }

    override fun resumeDownloads() {
        // The check keeps the call from reaching the manager when it is already running.
        if (downloadManager.downloadsPaused) {
            downloadManager.resumeDownloads()
        }
    }

    override fun pauseDownloads() {
        // A real pause triggers onDownloadsPausedChanged, which stops the periodic loop.
        if (!downloadManager.downloadsPaused) {
            downloadManager.pauseDownloads()
        }
    }

    override fun pauseDownload(mediaId: String, reason: Int) {
        // Only this download stops; the others keep running, and a later resumeDownload clears the
        // reason again.
        downloadManager.setStopReason(mediaId, reason)
    }

    override fun removeAllDownloads() {
        // Each removal is reported through onDownloadRemoved like a single removal.
        downloadManager.removeAllDownloads()
    }

    override fun release() {
        // The executor is shut down after the manager is released, since the manager's tasks run
        // on it. A custom executor that is not an ExecutorService is left running, and the shared
        // cache stays in the companion map.
        super.release()
        pauseDownloads()
        downloadManager.release()
        (executor as? ExecutorService)?.shutdown()
    }
}
