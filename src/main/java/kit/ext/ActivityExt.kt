/*
 * Activity helpers for async content inflation, window brightness, night mode, the action-bar Up
 * button, the soft keyboard and back handling. Brightness setting builds on the brightness reader,
 * and finishing via Up goes through finishSelf.
 */
package kit.ext

import android.app.Activity
import android.content.res.Configuration.UI_MODE_NIGHT_MASK
import android.content.res.Configuration.UI_MODE_NIGHT_YES
import android.provider.Settings
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.asynclayoutinflater.view.AsyncLayoutInflater
import androidx.core.view.MenuProvider

fun Activity.setContentViewAsync(@LayoutRes layoutResId: Int, onComplete: ((View) -> Unit)? = null) {
    // The content frame is passed only so the inflated layout gets matching layout params; the
    // view is attached by setContentView in the callback, after which onComplete runs.
    AsyncLayoutInflater(this).inflate(layoutResId, findViewById<ViewGroup>(android.R.id.content)) { view, resid, parent ->
        setContentView(view)
        onComplete?.invoke(view)
    }
}

/**
 * 获取屏幕当前亮度
 */
fun Activity.getCurrentBrightnessSlide(): Float {
    //首先尝试从窗口属性中获取,如果没有,再获取当前的系统亮度
    var screenBrightness = window.attributes.screenBrightness
    //把亮度换成比率
    if (screenBrightness < 0 || screenBrightness > 1) {
        // A value outside 0..1, such as a negative "no override" value on the window, falls back
        // to the system setting, read as 0..255 and scaled, so 128 gives about 0.502.
        screenBrightness = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS) / 255f
    }
    return screenBrightness
}

/**
 * 修改屏幕亮度
 */
fun Activity.setScreenBrightnessSlide(offSet: Float): Float {
    val mBrightnessData = getCurrentBrightnessSlide()
    val lpa = window.attributes
    // The offset is relative to the current ratio: 0.9 plus 0.2 gives 1.1, clamped to 1; 0.1 minus
    // 0.3 clamps to 0.
    lpa.screenBrightness = mBrightnessData + offSet
    if (lpa.screenBrightness > 1) {
        lpa.screenBrightness = 1f
    } else if (lpa.screenBrightness < 0) {
        lpa.screenBrightness = 0f
    }
    // Assigning the attributes back is what makes the window apply the new brightness; it affects
    // only this window, not the system setting.
    window.attributes = lpa
    return lpa.screenBrightness
}

fun Activity.isUiModeNight(): Boolean {
    // The mask isolates the night bits of uiMode, so other mode bits such as the device type don't
    // affect the check.
    return (resources.configuration.uiMode and UI_MODE_NIGHT_MASK) == UI_MODE_NIGHT_YES
}

/**
 * 辅助设置夜间模式
 */
fun AppCompatActivity.setNightModel(night: Boolean?) {
    // null selects following battery saver, so three states map onto three modes.
    val model = when (night) {
        true -> AppCompatDelegate.MODE_NIGHT_YES
        false -> AppCompatDelegate.MODE_NIGHT_NO
        null -> AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY
    }
    // Sets both this activity's local mode and the app-wide default, so this screen and activities
    // created later agree.
    delegate.localNightMode = model
    AppCompatDelegate.setDefaultNightMode(model)
}

fun AppCompatActivity.enableBack() {
    //获取actionbar
    val mActionbar = supportActionBar ?: return

    //增加返回按钮的事件
    addMenuProvider(object : MenuProvider {
        override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
        }

        override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
            return when (menuItem.itemId) {
                android.R.id.home -> {
                    finishSelf()
                    true
                }
                else -> {
                    // Returning false leaves other menu items to other handlers.
                    false
                }
            }
        }
    }, this)

    mActionbar.setDisplayHomeAsUpEnabled(true)
}

/**
 * 如果有进入动画，则关闭时也会显示
 */
fun Activity.finishSelf() {
    finishAfterTransition()
}

fun Activity.hideIme() {
    window.hideIme()
}

fun Activity.showIme(editText: EditText) {
    window.showIme(editText)
}

/**
 * The callback starts enabled and is tied to this activity's lifecycle; it is returned so the
 * caller can disable or remove it.
 */
fun ComponentActivity.addBackPressed(black: () -> Unit): OnBackPressedCallback {
    val onBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            black.invoke()
        }
    }
    this.onBackPressedDispatcher.addCallback(this, onBackPressedCallback)
    return onBackPressedCallback
}
