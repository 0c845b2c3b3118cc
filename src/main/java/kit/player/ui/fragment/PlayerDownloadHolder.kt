/*
 * Renders one row of a download list from a Bean. onBind fills the title, media id, start time
 * with the downloaded size, the live speed and a state label, and chooses which of the pause and
 * delete buttons show for each IPlayerDownloader.State. onEditChange then lays selection mode over
 * that result: it sets the checkbox and hides both buttons while editing. The companion adapter()
 * builds a BindingAdapter for this holder class through createBindingAdapter.
 */
package kit.player.ui.fragment

import android.view.View
import com.google.android.material.checkbox.MaterialCheckBox
import java.text.SimpleDateFormat
import java.util.Locale
import kit.R
import kit.databinding.HolderPlayerDownloadBinding
import kit.ext.createBindingAdapter
import kit.ext.toByteFormat
import kit.player.downloader.IPlayerDownloader
import kit.recyclerview.BindingAdapter
import kit.recyclerview.BindingHolder

open class PlayerDownloadHolder(mBinding: HolderPlayerDownloadBinding) :
    BindingHolder<PlayerDownloadHolder.Bean, HolderPlayerDownloadBinding>(mBinding) {

    companion object {
        fun adapter(): BindingAdapter<Bean> {
            return createBindingAdapter(PlayerDownloadHolder::class.java)
        }
    }

    /**
     * Every branch of the when below sets both button visibilities, so a recycled row never keeps
     * the previous item's buttons. tvPause text is set only for Stopped, Queued, Downloading and
     * Failed, because the button is invisible in the other branches.
     */
    override fun onBind(data: Bean) {
        mBinding.tvTitle.setText(data.title)
        mBinding.tvMediaId.setText(data.mediaId)
        val byteStr = data.downloadedCount.toByteFormat()
        // A new SimpleDateFormat is built on each bind using the device locale. startTimeMs is
        // read as epoch milliseconds, and two spaces separate the date from the downloaded size.
        val timeStr = SimpleDateFormat(
            "yyyy-MM-dd HH:mm",
            Locale.getDefault(),
        ).format(data.startTimeMs) + "  " + byteStr
        mBinding.tvTime.setText(timeStr)
        // Speed is shown only while downloading and is cleared otherwise, so a reused row does not
        // keep a stale rate. Multiplying bytesPerMs by 1000 gives bytes per second: for example,
        // 250 becomes 250000 before it is formatted with the per-second unit labels.
        if (data.state == IPlayerDownloader.State.Downloading) {
            mBinding.tvByte.setText(data.bytesPerMs.times(1000).toByteFormat("B/S", "KB/S", "M/S", "G/S", 2, 3))
        } else {
            mBinding.tvByte.setText(null)
        }
        // Stopped and Failed offer start, Queued and Downloading offer pause, and the remaining
        // states hide the pause button.
        when (data.state) {
            IPlayerDownloader.State.Stopped -> {
                mBinding.tvPause.visibility = View.VISIBLE
                mBinding.tvDelete.visibility = View.VISIBLE
                mBinding.tvState.setText(R.string.player_download_stop)
                mBinding.tvPause.setText(R.string.player_download_start)
            }

            IPlayerDownloader.State.Queued -> {
                mBinding.tvPause.visibility = View.VISIBLE
                mBinding.tvDelete.visibility = View.VISIBLE
                mBinding.tvState.setText(R.string.player_download_wait)
                mBinding.tvPause.setText(R.string.player_download_pause)
            }

            IPlayerDownloader.State.Downloading -> {
                mBinding.tvPause.visibility = View.VISIBLE
                mBinding.tvDelete.visibility = View.VISIBLE
                mBinding.tvState.setText(R.string.player_download_ing)
                mBinding.tvPause.setText(R.string.player_download_pause)
            }

            IPlayerDownloader.State.Failed -> {
                mBinding.tvPause.visibility = View.VISIBLE
                mBinding.tvDelete.visibility = View.VISIBLE
                mBinding.tvState.setText(R.string.player_download_fail)
                mBinding.tvPause.setText(R.string.player_download_start)
            }

            IPlayerDownloader.State.Restarting -> {
                mBinding.tvPause.visibility = View.INVISIBLE
                mBinding.tvDelete.visibility = View.VISIBLE
                mBinding.tvState.setText(R.string.player_download_restart)
            }

            IPlayerDownloader.State.Completed -> {
                mBinding.tvPause.visibility = View.INVISIBLE
                mBinding.tvDelete.visibility = View.VISIBLE
                mBinding.tvState.setText(R.string.player_download_complete)
            }

            // From Removing onward the delete button is hidden as well, which leaves only the
            // state label.
            IPlayerDownloader.State.Removing -> {
                mBinding.tvPause.visibility = View.INVISIBLE
                mBinding.tvDelete.visibility = View.INVISIBLE
                mBinding.tvState.setText(R.string.player_download_delete_ing)
            }

            IPlayerDownloader.State.Removed -> {
                mBinding.tvPause.visibility = View.INVISIBLE
                mBinding.tvDelete.visibility = View.INVISIBLE
                mBinding.tvState.setText(R.string.player_download_delete_ing)
            }
        }
    }

    /**
     * select sets the checkbox state even when edit is false and the checkbox is GONE, so the tick
     * is already correct when the checkbox becomes visible.
     */
    fun onEditChange(
        edit: Boolean,
        select: Boolean,
    ) {
        if (select) {
            mBinding.checkbox.setCheckedState(MaterialCheckBox.STATE_CHECKED)
        } else {
            mBinding.checkbox.setCheckedState(MaterialCheckBox.STATE_UNCHECKED)
        }
        // This runs after onBind: edit mode hides both buttons, and out of it the per-state
        // visibilities onBind just set stay.
        if (edit) {
            mBinding.tvDelete.visibility = View.INVISIBLE
            mBinding.tvPause.visibility = View.INVISIBLE
            mBinding.checkbox.visibility = View.VISIBLE
        } else {
            // GONE rather than INVISIBLE, so outside edit mode the checkbox takes no layout space.
            mBinding.checkbox.visibility = View.GONE
        }
    }

    /**
     * One download as onBind shows it. downloadedCount is formatted as a byte size, and bytesPerMs
     * drives the speed label only in the Downloading state.
     */
    data class Bean(
        val mediaId: String,
        val title: String,
        val downloadedCount: Long,
        val totalCount: Long,
        val startTimeMs: Long,
        val updateTimeMs: Long,
        val state: IPlayerDownloader.State,
        val bytesPerMs: Long,
    )
}
