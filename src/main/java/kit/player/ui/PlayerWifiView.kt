/*
 * Shows the current network type as a short text label. While attached, the view observes
 * NetHelper's network state and has NetHelper listening, and on detach it stops both. Each
 * successful state becomes a label such as WIFI, LOSS, UNKNOWN or a cellular generation.
 */
package kit.player.ui

import android.content.Context
import android.util.AttributeSet

import kit.ext.NetHelper
import kit.livedata.StateLiveData
import kit.player.ui.config.IExoPlayerViewListener
import kit.widget.Text

open class PlayerWifiView : Text, IExoPlayerViewListener {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Layout previews run in edit mode, so no network observing or listening is set up there.
        if (isInEditMode) {
            return
        }
        NetHelper.networkData.observeForever(::onNetChange)
        NetHelper.startListen()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // This matches the attach check, so edit mode skips teardown just as it skipped setup.
        if (isInEditMode) {
            return
        }
        NetHelper.stopListen()
        NetHelper.networkData.removeObserver(::onNetChange)
    }

    /**
     * States other than Success leave the last label in place.
     */
    private fun onNetChange(value: StateLiveData.State<NetHelper.State>) {
        when (value) {
            is StateLiveData.State.Success -> {
                text = when (value.data) {
                    is NetHelper.State.Cellular -> {
                        // The cellular generation is read from NetHelper.cellularType() when the
                        // event arrives, so a Cellular4G result gives "4G".
                        when (NetHelper.cellularType()) {
                            is NetHelper.CellularType.Cellular2G -> "2G"
                            is NetHelper.CellularType.Cellular3G -> "3G"
                            is NetHelper.CellularType.Cellular4G -> "4G"
                            is NetHelper.CellularType.Cellular5G -> "5G"
                            is NetHelper.CellularType.CellularOther -> "UNKNOWN"
                        }
                    }

                    NetHelper.State.Loss -> "LOSS"

                    is NetHelper.State.Other -> "UNKNOWN"

                    is NetHelper.State.Wifi -> "WIFI"
                }
            }
            else -> {}
        }
    }
}
