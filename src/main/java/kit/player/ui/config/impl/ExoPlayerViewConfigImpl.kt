/*
 * Holds the UI state of a Media3-backed player view as LiveData streams for views to observe,
 * seeding the key streams in init so observers get a value at once. Control visibility is a pair
 * of a target flag and a progress; showOrHide either sets it directly or drives one shared
 * ObjectAnimator, then schedules an auto-hide coroutine on the player's scope. Temporary hints
 * clear themselves after a configured delay through a separate job. Setters write LiveData.value,
 * which must happen on the main thread.
 */
package kit.player.ui.config.impl

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.media3.common.MediaItem
import kit.player.IPlayer
import kit.player.impl.exoplayer.IExoPlayerMode
import kit.player.ui.config.IPlayerViewConfig
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ExoPlayerViewConfigImpl<Model : IExoPlayerMode>(override val player: IPlayer<MediaItem, Model>) :
    IPlayerViewConfig<MediaItem, Model> {

    private val defaultConfig = IPlayerViewConfig.Config()

    private val _configData: MutableLiveData<IPlayerViewConfig.Config> = MutableLiveData()
    override val configData: LiveData<IPlayerViewConfig.Config>
        get() = _configData
    /**
     * Falls back to defaultConfig if configData ever holds null, so reads of durations never fail.
     */
    private val config
        get() = configData.value ?: defaultConfig

    /**
     * First is the visibility the controls are heading to; second is the animation progress, from
     * 0 (hidden) to 1 (shown).
     */
    private val _showOrHideData = MutableLiveData<Pair<Boolean, Float>>()
    override val showOrHideData: LiveData<Pair<Boolean, Float>>
        get() = _showOrHideData

    private val _fullScreenData = MutableLiveData<Boolean>()
    override val fullScreenData: LiveData<Boolean>
        get() = _fullScreenData

    private val _scaleTypeData = MutableLiveData<IPlayerViewConfig.ScaleType>()
    override val scaleTypeData: LiveData<IPlayerViewConfig.ScaleType>
        get() = _scaleTypeData

    private val _coverData = MutableLiveData<Any>()
    override val coverData: LiveData<Any>
        get() = _coverData

    private val _needSeekPositionData =
        MutableLiveData<Long>()
    override val needSeekPositionData: LiveData<Long>
        get() = _needSeekPositionData

    private val _screenBrightnessData = MutableLiveData<Float>()
    override val screenBrightnessData: LiveData<Float>
        get() = _screenBrightnessData

    private val _deviceVolumeData =
        MutableLiveData<Float>()
    override val deviceVolumeData: LiveData<Float>
        get() = _deviceVolumeData

    private val _tempHintData =
        MutableLiveData<String>()
    override val tempHintData: LiveData<String>
        get() = _tempHintData


    private val _screenLockData = MutableLiveData<Boolean>()
    override val screenLockData: LiveData<Boolean>
        get() = _screenLockData


    init {
        _configData.value = defaultConfig
        _showOrHideData.value = false to 0f
        _fullScreenData.value = false
        _scaleTypeData.value = IPlayerViewConfig.ScaleType.CenterInside
        _screenLockData.value = false
    }


    override fun updateConfig(config: IPlayerViewConfig.Config) {
        _configData.value = config
    }

    private var autoHideJob: Job? = null

    // Publishes the animated show/hide progress while keeping the current target visibility
    private val showOrHideAnim = ObjectAnimator.ofFloat(0f, 1f).apply {
        addUpdateListener {
            // The flag is re-read from the LiveData rather than captured, so the target set by
            // showOrHide before start() is kept while only the progress changes.
            _showOrHideData.value = (showOrHideData.value?.first == true) to it.animatedValue as Float
        }
    }

    override fun showOrHide(show: Boolean, immediately: Boolean) {
        val lastShow = _showOrHideData.value?.first
        val lastProgress = _showOrHideData.value?.second
        val currentProgress = _showOrHideData.value?.second
        // A call asking for the visibility already targeted returns before any animation or
        // auto-hide scheduling.
        if (lastShow == show && lastProgress == currentProgress) return
        val duration = config.showOrHideDuration
        val end = if (show) 1f else 0f

        // Example: with a 300 ms duration, hiding from progress 1 animates 1 to 0 over 300 ms;
        // with duration 0 or immediately set, it jumps straight to (false, 0).
        if (duration <= 0 || immediately) {
            _showOrHideData.value = show to end
        } else {
            if (showOrHideAnim.isRunning) showOrHideAnim.cancel()
            // Starting from the current progress lets a reversal mid-animation continue smoothly,
            // e.g. from 0.4 up to 1 rather than from 0.
            val start = currentProgress ?: 0f
            showOrHideAnim.duration = duration
            showOrHideAnim.setFloatValues(start, end)
            // The new target is published before start() because the update listener copies the
            // flag from this value.
            _showOrHideData.value = show to start
            showOrHideAnim.start()
        }
        // startDelayHide schedules only when the target is shown; after a hide it just cancels any
        // pending job.
        startDelayHide()
    }

    override fun autoShowOrHide(immediately: Boolean) {
        // A missing state counts as shown, so the first toggle hides.
        val lastShow = _showOrHideData.value?.first ?: true
        showOrHide(!lastShow, immediately)
    }

    override fun startDelayHide() {
        cancelDelayHide()
        val show = _showOrHideData.value?.first ?: false
        if (show) {
            // Visibility is checked again after the delay because the user may have hidden the
            // controls meanwhile.
            autoHideJob = player.scope.launch {
                delay(config.delayHideDuration)
                val show = _showOrHideData.value?.first ?: false
                if (show) {
                    showOrHide(false)
                }
            }
        }
    }

    override fun cancelDelayHide() {
        if (autoHideJob?.isActive == true) {
            autoHideJob?.cancel()
            autoHideJob = null
        }
    }

    override fun fullScreen(full: Boolean) {
        _fullScreenData.value = full
    }

    override fun setScaleType(type: IPlayerViewConfig.ScaleType) {
        _scaleTypeData.value = type
    }

    override fun setCover(cover: Any?) {
        _coverData.value = cover
    }

    override fun needSeekPosition(position: Long?) {
        // Seeking is meaningless until the media duration is known
        if (player.duration <= 0) return
        _needSeekPositionData.value = position
    }

    override fun screenBrightness(value: Float?) {
        _screenBrightnessData.value = value
    }

    override fun deviceVolume(value: Float?) {
        _deviceVolumeData.value = value
    }

    private var autoHideTempHintJob: Job? = null
    override fun setTempHint(value: String?, delayHide: Boolean) {
        // Cancelling the previous timer first stops it from clearing a newer hint.
        autoHideTempHintJob?.cancel()
        _tempHintData.value = value
        // A null value, or delayHide false, leaves the hint until it is replaced.
        if (delayHide && value != null) {
            autoHideTempHintJob = player.scope.launch {
                delay(config.delayHideTempHintDuration)
                _tempHintData.value = null
            }
        }
    }

    override fun setScreenLock(lock: Boolean) {
        _screenLockData.value = lock
    }

}
