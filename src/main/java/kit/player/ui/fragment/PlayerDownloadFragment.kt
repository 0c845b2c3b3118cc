package kit.player.ui.fragment

import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import kit.R
import kit.databinding.FragmentPlayerDownloadBinding
import kit.dialog.TipsDialogFragment
import kit.ext.PlayerDownloadAdapterListener
import kit.ext.bindAdapter
import kit.ext.canPause
import kit.ext.finishSelf
import kit.ext.fromJson
import kit.ext.onClick
import kit.ext.requireData
import kit.ext.resumeDownload
import kit.ext.setOnHolderClickListener
import kit.ext.withIoThread
import kit.fragment.BindingFragment
import kit.player.downloader.IPlayerDownloader
import kit.player.ui.activity.PlayerActivity
import kit.recyclerview.BindingAdapter
import kit.recyclerview.BindingHolder
import kit.recyclerview.selection.DeleteListItemSelection
import kit.widget.Check
import kotlinx.coroutines.launch

class PlayerDownloadFragment : BindingFragment<FragmentPlayerDownloadBinding>() {
    private val downloader: IPlayerDownloader<MediaItem> get() = PlayerActivity.downloader

    internal val adapter: BindingAdapter<PlayerDownloadHolder.Bean> = PlayerDownloadHolder.adapter()
    private val listItemSelection = object : DeleteListItemSelection<PlayerDownloadHolder.Bean>(adapter) {
        override fun onItemClick(data: PlayerDownloadHolder.Bean) {
            // Only a finished download can be played from here.
            if (data.state == IPlayerDownloader.State.Completed) {
                PlayerActivity.start(this@PlayerDownloadFragment.requireContext(), data.mediaId, data.title)
            }
        }

        override fun onDeleteList(selectedList: List<PlayerDownloadHolder.Bean>) {
            TipsDialogFragment.show(
                this@PlayerDownloadFragment,
                getString(R.string.player_download_title),
                getString(R.string.player_delete_all_hint),
                getString(R.string.player_download_delete)
            ) { confirm ->
                if (confirm) selectedList.forEach { downloader.removeDownload(it.mediaId) }
            }
        }

        override fun onBindEdit(
            holder: BindingHolder<*, *>,
            data: PlayerDownloadHolder.Bean,
            position: Int,
            payloads: List<Any>
        ) {
            if (holder is PlayerDownloadHolder) {
                // No payload means the item is shown as not selected
                val payload = payloads.lastOrNull() ?: false
                if (payload is Boolean) holder.onEditChange(helper.isEditModel, payload)
                // A row payload comes from a download update that replaced the row; the new row
                // keeps the checked state its holder shows, and after this bind (the selection
                // notifies the list) it takes that state while the old row leaves the selection.
                if (payload is PlayerDownloadHolder.Bean) {
                    val checked = holder.mBinding.checkbox.isChecked
                    holder.onEditChange(helper.isEditModel, checked)
                    holder.itemView.post {
                        helper.setSelect(holder.bindingAdapterPosition, checked)
                        helper.dataListChange()
                    }
                }
            }
        }

        override fun getCheckBox(holder: BindingHolder<*, *>): Check? {
            return if (holder is PlayerDownloadHolder) holder.mBinding.checkbox else null
        }
    }

    /**
     * The title is read from the DownloadExtract JSON that PlayerActivity stores in the download's
     * extra; without a readable one (none, empty or not JSON) the media id stands in for it.
     */
    private val downloadListener = object : PlayerDownloadAdapterListener<PlayerDownloadHolder.Bean, MediaItem>() {
        override fun getMediaId(data: PlayerDownloadHolder.Bean?): String? = data?.mediaId

        // Rows are compared by all their data, so a row whose data changed is drawn again when a
        // full list replaces it.
        override fun contentSame(old: PlayerDownloadHolder.Bean?, new: PlayerDownloadHolder.Bean?) = old == new

        override suspend fun downloadToData(download: IPlayerDownloader.DownloadInfo<MediaItem>) =
            PlayerDownloadHolder.Bean(
                mediaId = download.mediaId,
                title = runCatching {
                    download.extra?.toString(Charsets.UTF_8)?.fromJson<PlayerActivity.DownloadExtract>()?.title
                }.getOrNull() ?: download.mediaId,
                downloadedCount = download.downloadedCount,
                totalCount = download.totalCount,
                startTimeMs = download.startTimeMs,
                updateTimeMs = download.updateTimeMs,
                state = download.state,
                bytesPerMs = download.bytesPerMs,
            )
    }

    override fun initUi(savedInstanceState: Bundle?) {
        super.initUi(savedInstanceState)
        mBinding.list.setSimpleAdapter(adapter)
        mBinding.ivBack.onClick { requireActivity().finishSelf() }
        listItemSelection.attachViewList(mBinding.tvDeleteAll, mBinding.tvSelectAll, mBinding.tvDelete)
        adapter.setOnHolderClickListener(viewId = R.id.tvPause) { holder, _ ->
            pauseOrResume(adapter.requireData(holder.bindingAdapterPosition))
        }
        adapter.setOnHolderClickListener(viewId = R.id.tvDelete) { holder, _ ->
            delete(adapter.requireData(holder.bindingAdapterPosition))
        }
        downloader.bindAdapter(viewLifecycleOwner, adapter, downloadListener)
    }

    /**
     * The row's state may be stale, so the current download is read before pausing or resuming.
     */
    internal fun pauseOrResume(data: PlayerDownloadHolder.Bean) {
        lifecycleScope.launch {
            val download = withIoThread { downloader.getDownload(data.mediaId) } ?: return@launch
            if (download.canPause()) {
                downloader.pauseDownload(download.mediaId)
            } else {
                downloader.resumeDownload(download)
            }
        }
    }

    internal fun delete(data: PlayerDownloadHolder.Bean) {
        TipsDialogFragment.show(
            this,
            getString(R.string.player_delete_hint_title),
            data.title,
            getString(R.string.player_download_delete)
        ) { confirm ->
            if (confirm) downloader.removeDownload(data.mediaId)
        }
    }
}
