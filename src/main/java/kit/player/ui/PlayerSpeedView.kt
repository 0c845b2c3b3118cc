/*
 * A text view that lets the user pick a playback speed from the attached config's speed list and
 * labels itself with the current speed. Attaching installs a click handler that builds one dialog
 * section of speed labels, marking the current speed. The chosen index goes back into the same
 * list: it sets the player's speed and posts a temporary hint. Speed-change callbacks then refresh
 * the label.
 */
package kit.player.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View

import androidx.media3.common.MediaItem

import kit.R
import kit.ext.getString
import kit.ext.onClick
import kit.player.IPlayer
import kit.player.impl.exoplayer.IExoPlayerMode
import kit.player.ui.config.IPlayerViewConfig
import kit.player.ui.config.OnlyFullPlayerViewListener
import kit.player.ui.dialog.CommonPlayerDialogFragment
import kit.widget.Text

/**
 * 改变播放器速度
 */
open class PlayerSpeedView : Text, OnlyFullPlayerViewListener {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    override val playerView: View
        get() = this

    override fun onAttachPlayer(config: IPlayerViewConfig<MediaItem, IExoPlayerMode>) {
        super.onAttachPlayer(config)
        onClick { //点击改变播放速度
            // Nothing happens on click when the config data, its speed list or the list's contents
            // are missing.
            config.configData.value?.speedList?.let { speedList ->
                if (speedList.isNotEmpty()) {
                    // The value stays -1 when no entry equals the player's current speed exactly.
                    // Otherwise it ends on the last matching index. For example, the list [0.5,
                    // 1.0, 2.0] at speed 1.0 gives select 1 and the labels "0.5 X", "1.0 X", "2.0
                    // X".
                    var select = -1
                    val dataList = speedList.mapIndexed { index, speed ->
                        if (speed == config.player.speed) select = index
                        "$speed X"
                    }
                    config.showOrHide(false, true)
                    CommonPlayerDialogFragment.show(
                        this, listOf(
                            Triple(
                                getString(R.string.player_play_speed), dataList, select
                            )
                        )
                    ) {
                        // The labels are mapped one to one from speedList, so the index the dialog
                        // returns picks the matching speed.
                        val speed = speedList[it.second]//改变这次播放的速度
                        config.player.speed = speed
                        config.setTempHint(getString(R.string.player_speed_hint_format, "$speed"), true)
                    }
                }
            }
        }
    }

    override fun onSpeedChange(player: IPlayer<MediaItem, IExoPlayerMode>, speed: Float) {
        super.onSpeedChange(player, speed)
        // This is an exact Float comparison. At 1.0 the view shows the generic speed label; at 1.5
        // it shows "1.5 X".
        if (speed == 1f) {//1倍时候显示 播放速度
            setText(R.string.player_play_speed)
        } else {//其他倍数正常显示
            setText("$speed X")
        }
    }
}
