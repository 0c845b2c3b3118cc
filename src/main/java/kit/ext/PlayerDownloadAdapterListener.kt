/*
 * Keeps a BindingAdapter's rows in step with a media downloader's events. startListener registers
 * this object and loads every download into the adapter through awaitRefreshList. Single download
 * events run inside withIoThread, which maps matching rows to freshly built data. Changes are
 * merged into one pending NotifyMapRun posted to mainHandler, which swaps rows and calls
 * notifyItemChanged. Subclasses supply getMediaId and downloadToData, and may narrow events with
 * getFilterList.
 */
package kit.ext

import androidx.annotation.MainThread
import androidx.annotation.WorkerThread
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import kit.player.downloader.IPlayerDownloader
import kit.player.downloader.IPlayerDownloader.DownloadInfo
import kit.recyclerview.BindingAdapter
import kotlinx.coroutines.launch

abstract class PlayerDownloadAdapterListener<Data, Media : Any> : IPlayerDownloader.IListener<Media> {
    /**
     * Set only by startListener, so calling stopListener first throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var downloader: IPlayerDownloader<Media>

    lateinit var adapter: BindingAdapter<Data>
    /**
     * Lazy, so addListener and removeListener both receive the same Pair instance.
     */
    private val listener: Pair<String?, IPlayerDownloader.IListener<Media>> by lazy {
        null to this
    }

    abstract fun getMediaId(data: Data?): String?

    fun startListener(lifecycle: LifecycleOwner, adapter: BindingAdapter<Data>, downloader: IPlayerDownloader<Media>) {
        this.downloader = downloader
        this.adapter = adapter
        downloader.addListener(listener)

        lifecycle.lifecycleScope.launch {
            // The full list is fetched inside withIoThread, then handed to onAllDownloadList to
            // rebuild the adapter.
            onAllDownloadList(withIoThread { downloader.getAllDownloads() })
        }
    }

    fun stopListener() {
        // Drops any queued batch before unregistering, so no row update runs after stopping.
        notifyMapRunnable?.let { mainHandler.removeCallbacks(it) }
        downloader.removeListener(listener)
    }

    /**
     * 下载情况回调
     */
    override suspend fun onDownload(downloadInfo: DownloadInfo<Media>) {
        super.onDownload(downloadInfo)

        val notifyMap = withIoThread {
            val filterList = getFilterList()
            // Returning null here means the event is ignored, with no adapter change.
            if (filterList != null && !filterList.contains(downloadInfo.mediaId)) return@withIoThread null

            val needNotifyDataMap = HashMap<Data, Data>()
            // toList copies the rows, so the loop works on a snapshot.
            val tempList = adapter.dataList?.toList() ?: return@withIoThread needNotifyDataMap
            for (data in tempList) {
                if (getMediaId(data) == downloadInfo.mediaId) {
                    val newData = downloadToData(downloadInfo)
                    // Only rows whose rebuilt data differs are kept, so unchanged downloads cause
                    // no redraw.
                    if (data != newData) needNotifyDataMap[data] = newData
                }
            }
            needNotifyDataMap
        }

        if (notifyMap.isNullOrEmpty()) return
        notifyMapChanged(notifyMap)
    }

    /**
     * 当前broadcast,一般来说，这个通知，列表更新的时候一定要更新一下
     */
    override suspend fun onAllDownloadList(downloadList: List<DownloadInfo<Media>>) {
        super.onAllDownloadList(downloadList)
        val dataList = withIoThread {
            // Newest first by updateTimeMs.
            transformDownloadList(downloadList.sortedByDescending { it.updateTimeMs }).toMutableList()
        }
        // Passes the three comparison methods below as callbacks for the refresh.
        adapter.awaitRefreshList(dataList, ::itemSame, ::contentSame, ::changePayload)
    }

    /**
     * 如果为空，表示所有的都通知
     */
    open suspend fun getFilterList(): List<String>? {
        // Null means no filtering: every media id passes both here and in transformDownloadList.
        return null
    }

    abstract suspend fun downloadToData(download: DownloadInfo<Media>): Data

    @WorkerThread
    open suspend fun transformDownloadList(downloadList: List<DownloadInfo<Media>>): List<Data> {
        val filterList = getFilterList()
        val dataList = ArrayList<Data>()
        for (dlInfo in downloadList) {
            if (filterList == null || filterList.contains(dlInfo.mediaId)) {
                dataList.add(downloadToData(dlInfo))
            }
        }
        return dataList
    }


    open fun itemSame(old: Data?, new: Data?): Boolean {
        // Rows are matched by media id, so two rows whose ids are both null count as the same
        // item.
        return getMediaId(old) == getMediaId(new)
    }

    open fun contentSame(old: Data?, new: Data?): Boolean {
        return old == new
    }

    open fun changePayload(old: Data?, new: Data?): Any? {
        return if (old == new) null else new //如果数据不同，就直接更新新的数据的显示
    }

    /**
     * 统一一下更新
     */
    private var notifyMapRunnable: NotifyMapRun? = null
    inner class NotifyMapRun(val notifyMap: HashMap<Data, Data>) : Runnable {
        override fun run() {
            // Cleared first, so the next notifyMapChanged starts a new batch instead of merging
            // into this one.
            notifyMapRunnable = null
            val dataList = adapter.dataList ?: return
            synchronized(dataList) {
                synchronized(adapter) {
                    for ((oldData, newData) in notifyMap.toMap()) {
                        // Found by equals; a row already replaced or removed gives -1 and is
                        // skipped.
                        val position = dataList.indexOf(oldData)
                        if (position >= 0) {
                            if (dataList is MutableList) dataList[position] = newData
                            adapter.notifyItemChanged(position, newData)
                        }
                    }
                }
            }
        }
    }

    open fun notifyMapChanged(notifyMap: HashMap<Data, Data>) {
        //先将未执行的
        notifyMapRunnable?.let { mainHandler.removeCallbacks(it) }
        // A pending batch absorbs the new entries, with newer values winning: pending {A→A1} plus
        // {A→A2, B→B1} gives {A→A2, B→B1}.
        val tempNotifyMap = notifyMapRunnable?.notifyMap?.also { lastMap ->
            lastMap.putAll(notifyMap)
        } ?: notifyMap

        notifyMapRunnable = NotifyMapRun(tempNotifyMap)
        mainHandler.post(notifyMapRunnable!!)
    }

    @MainThread
    override suspend fun onCurrentDownloadList(downloadList: List<DownloadInfo<Media>>) {
        // Only delegates to the default behaviour.
        super.onCurrentDownloadList(downloadList)
    }

}
