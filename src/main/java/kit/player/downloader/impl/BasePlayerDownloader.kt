/*
 * Supplies shared machinery for downloader implementations: a deduplicated listener list, a
 * repeating loop on a main-thread coroutine scope, and a per-media download speed estimate. A
 * subclass overrides onLoopRun and starts the loop with startLoop, and each pass is followed by a
 * delay that keeps passes about loopJobInterval apart. release stops the loop, drops all listeners
 * and cancels the scope, after which the scope can start no new coroutines.
 */
package kit.player.downloader.impl

import java.io.File
import kit.ext.millisFromPowerOn
import kit.player.downloader.IPlayerDownloader
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

abstract class BasePlayerDownloader<Media>(
    override val cacheDirFile: File
) : IPlayerDownloader<Media> {

    private var loopJob: Job? = null
    private val tempDownloadInfoMap = HashMap<String, TempDownloadInfo>()

    /**
     * MainScope uses Dispatchers.Main with a SupervisorJob, so the loop and onLoopRun run on the
     * main thread.
     */
    override val scope = MainScope()

    private val mutableListeners = ArrayList<Pair<String?, IPlayerDownloader.IListener<Media>>>()
    /**
     * A read-only view of the same list, not a copy, so later adds and removes show through.
     */
    val listeners: List<Pair<String?, IPlayerDownloader.IListener<Media>>>
        get() {
            return mutableListeners
        }

    override fun addListener(listener: Pair<String?, IPlayerDownloader.IListener<Media>>?) {
        if (null == listener) {
            return
        }
        // Pairs compare by key and listener, so registering the same pair twice stores it once.
        if (listener !in mutableListeners) {
            mutableListeners.add(listener)
        }
    }

    override fun removeListener(listener: Pair<String?, IPlayerDownloader.IListener<Media>>?) {
        if (null == listener) {
            return
        }
        if (listener in mutableListeners) {
            mutableListeners.remove(listener)
        }
    }

    fun startLoop() {
        if (loopJob?.isActive == true) {
            return
        }
        loopJob = scope.launch {
            while (true) {
                // Checked on each pass because when onLoopRun overruns the interval no delay runs,
                // and the loop could then only stop at suspension points inside onLoopRun.
                if (!isActive) {
                    break
                }
                val startMillis = System.currentTimeMillis()
                onLoopRun(this)
                val usedDuration = System.currentTimeMillis() - startMillis
                // Subtracts the time spent in the pass: with the default 1000 ms, a 300 ms pass
                // waits 700 ms, and a 1200 ms pass starts the next one at once.
                val leftDuration = loopJobInterval - usedDuration
                if (leftDuration > 0L) {
                    delay(leftDuration)
                }
            }
        }
    }

    open val loopJobInterval: Long
        get() {
            return 1000
        }

    open suspend fun onLoopRun(scope: CoroutineScope) {}

    fun cancelLoop() {
        if (loopJob?.isActive == true) {
            loopJob?.cancel()
        }
        loopJob = null
    }

    override fun release() {
        cancelLoop()
        mutableListeners.clear()
        scope.cancel()
    }

    // Speed is recomputed at most every 2 seconds; in between the cached value is returned
    open fun getDownloadBytesPerMs(mediaId: String, downloadCount: Long, isDownloading: Boolean): Long {
        var bytesPerMs = 0L
        val nowMs = millisFromPowerOn
        val cacheDownloadInfo = tempDownloadInfoMap[mediaId]
        // The first call for an id builds a sample at the current count and time, so its timeDiff
        // is 0 and it reports 0.
        val nowDownloadInfo = cacheDownloadInfo ?: TempDownloadInfo(
            downloadCount,
            nowMs,
            bytesPerMs
        )
        val timeDiff = nowMs - nowDownloadInfo.timeMs
        if (isDownloading) {
            if (null == cacheDownloadInfo) {
                tempDownloadInfoMap[mediaId] = nowDownloadInfo
            }
        } else {
            // Samples persist only while downloading; a non-downloading call drops the entry, so
            // the next start begins a fresh sample.
            tempDownloadInfoMap.remove(mediaId)
        }
        if (timeDiff == 0L) {
            return 0L
        }
        // A cached rate of 0 never counts as cached, so a stalled download is recomputed on every
        // call. Example: a sample at 1,000,000 bytes and t=0 ms, then a call at t=2500 with
        // 3,500,000 bytes, gives 2,500,000 / 2500 = 1000 bytes/ms, which later calls within 2000
        // ms of t=2500 return.
        bytesPerMs = if (timeDiff < 2000 && nowDownloadInfo.bytesPerMs != 0L) {
            nowDownloadInfo.bytesPerMs
        } else {
            val byteDiff = downloadCount - nowDownloadInfo.downloadCount
            // Integer division truncates, so less than one byte per ms reads as 0.
            val tempBytesPerMs = byteDiff / timeDiff
            nowDownloadInfo.downloadCount = downloadCount
            nowDownloadInfo.timeMs = nowMs
            nowDownloadInfo.bytesPerMs = tempBytesPerMs
            tempBytesPerMs
        }
        // Clamps a negative rate, which a count lower than the stored sample would produce.
        return max(0L, bytesPerMs)
    }

    private data class TempDownloadInfo(
        var downloadCount: Long,
        var timeMs: Long,
        var bytesPerMs: Long
    )
}
