/*
 * Declares the contract between a player view and its controller, tied to one player. Each setter
 * method has a matching LiveData stream, so a view can observe the streams while other code drives
 * it through the methods. ScaleType and Config are the value types that some of these streams
 * carry.
 */
package kit.player.ui.config

import androidx.lifecycle.LiveData
import kit.player.IPlayer
import kit.player.impl.exoplayer.IExoPlayerMode

/**
 * The bound on Model ties the model type to the same Media type that the player uses.
 */
interface IPlayerViewConfig<Media, Model : IPlayer.IModel<Media>> {
    /**
     * Typed with the same Media and Model as this interface, so this config can only wrap a player
     * of matching types.
     */
    val player: IPlayer<Media, Model>

    /**
     * 配置回调
     */
    val configData: LiveData<Config>

    /**
     * 显示触发回调
     */
    val showOrHideData: LiveData<Pair<Boolean, Float>>

    /**
     * 全屏触发回调
     */
    val fullScreenData: LiveData<Boolean>

    /**
     * 画面缩放回调
     */
    val scaleTypeData: LiveData<ScaleType>

    /**
     * 封面回调
     */
    val coverData: LiveData<Any>

    /**
     * 滚动到指定位置回调
     */
    val needSeekPositionData: LiveData<Long>

    /**
     * 改变屏幕亮度回调
     */
    val screenBrightnessData: LiveData<Float>

    /**
     * 改变设备音量回调
     */
    val deviceVolumeData: LiveData<Float>

    /**
     * 临时提示回调
     */
    val tempHintData: LiveData<String>

    /**
     * 屏幕锁定回调
     */
    val screenLockData: LiveData<Boolean>

    /**
     * 更新配置
     */
    fun updateConfig(config: Config)


    /**
     * 控制器显示/隐藏
     */
    fun showOrHide(show: Boolean, immediately: Boolean = false)

    /**
     * 控制器自动显示/隐藏
     */
    fun autoShowOrHide(immediately: Boolean = false)

    /**
     * 开启延迟隐藏功能
     */
    fun startDelayHide()

    /**
     * 取消延迟隐藏功能
     */
    fun cancelDelayHide()

    /**
     * 是否全屏播放
     */
    fun fullScreen(full: Boolean)

    /**
     * 设置画面缩放模式
     */
    fun setScaleType(type: ScaleType)

    /**
     * 设置封面
     */
    fun setCover(cover: Any?)

    /**
     * 设置滚动到指定位置
     */
    fun needSeekPosition(position: Long?)

    /**
     * 设置屏幕亮度百分比
     */
    fun screenBrightness(value: Float?)

    /**
     * 设置设备音量百分比
     */
    fun deviceVolume(value: Float?)

    /**
     * 设置临时提示信息
     * @param value 提示文本
     * @param delayHide 是否延迟隐藏
     */
    fun setTempHint(value: String?, delayHide: Boolean)

    /**
     * 设置屏幕锁定状态
     */
    fun setScreenLock(lock: Boolean)

    /**
     * 画面缩放模式
     */
    sealed interface ScaleType {
        // Because ScaleType is sealed, a when over it is exhaustive with these three objects and
        // needs no else branch.
        data object CenterInside : ScaleType
        data object CenterCrop : ScaleType
        data object FitXy : ScaleType
    }

    /**
     * Every field is a var, so an instance can be changed after creation, and its equals and
     * hashCode change with it. In the defaults, allMaxSeekProgressMs is 6 * 60 * 1000 = 360000 ms,
     * which is six minutes. The durations are also in milliseconds: 300 for showing or hiding,
     * 5000 for the delayed hide, and 2000 for the temporary hint.
     */
    data class Config(
        /**
         * 只全屏模式
         */
        var onlyFullModel: Boolean = false,
        /**
         * 切换显/隐时的动画持续时间
         */
        var showOrHideDuration: Long = 300,
        /**
         * 延迟隐藏时长
         */
        var delayHideDuration: Long = 5_000,
        /**
         * 长按激活时的加速倍率
         */
        var longPressVideoSpeed: Float = 3f,
        /**
         * 全进度滚动时的最大进度值,时间单位:毫秒
         */
        var allMaxSeekProgressMs: Long = 6 * 60 * 1000,
        /**
         * 是否开启双击回调
         */
        var enableDoubleClick: Boolean = true,
        /**
         * 延迟隐藏临时提示文本时长
         */
        var delayHideTempHintDuration: Long = 2_000,
        /**
         * 是否启用历史观看记录
         */
        var enableHistory: Boolean = false,
        /**
         * 是否启用下载
         */
        var enableDownload: Boolean = false,
        /**
         * 倍速列表
         */
        var speedList: List<Float> = listOf(0.5f, 0.75f, 1.0f, 1.5f, 2.0f, 3.0f),
        /**
         * 多线路媒体
         */
        var lineUrlList: List<Pair<String, List<IExoPlayerMode>>>? = null
    )
}
