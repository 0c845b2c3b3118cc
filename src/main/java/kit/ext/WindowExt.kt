/*
 * Extensions on Window for edge-to-edge drawing, system bar icon tone, soft keyboard control and
 * immersive full screen. Almost every call goes through windowInsetsController, which asks
 * WindowCompat for a new controller on each access instead of keeping one. transparentStatusBar
 * sets up an insets listener, lets content draw behind the system bars and clears the bar colors.
 * fullScreen sets the cutout mode, hides or shows the chosen bars, and sets decor fitting as its
 * last step.
 */
package kit.ext

import android.graphics.Color
import android.os.Build
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * 获取 WindowInsetsControllerCompat
 */
val Window.windowInsetsController: WindowInsetsControllerCompat
    get() = WindowCompat.getInsetsController(this, decorView)


/**
 * 获取 DecorView 的 WindowInsetsCompat
 */
val Window.windowInsets: WindowInsetsCompat?
    get() = decorView.windowInsets


/**
 * 状态栏文字颜色
 * true -> 黑色状态栏文字, false -> 白色状态栏文字
 */
var Window.isAppearanceLightStatusBars: Boolean
    get() = windowInsetsController.isAppearanceLightStatusBars
    set(value) {
        windowInsetsController.isAppearanceLightStatusBars = value
    }


/**
 * 导航栏文字颜色
 * true -> 黑色导航栏文字, false -> 白色导航栏文字
 */
var Window.isAppearanceLightNavigationBars: Boolean
    get() = windowInsetsController.isAppearanceLightNavigationBars
    set(value) {
        windowInsetsController.isAppearanceLightNavigationBars = value
    }


/**
 * 设置透明状态栏
 * isBlackStatusBarTextColor: true -> 黑色状态栏文字颜色, false -> 白色状态栏文字颜色, null -> 不修改
 * isBlackNavigationBarTextColor: true -> 黑色导航栏文字颜色, false -> 白色导航栏文字颜色, null -> 不修改
 * insetsBlock: 处理 WindowInsets 回调，参数为 WindowInsetsCompat，状态栏高度，导航栏高度
 */
inline fun Window.transparentStatusBar(
    isBlackStatusBarTextColor: Boolean? = null,
    isBlackNavigationBarTextColor: Boolean? = null,
    noinline insetsBlock: WindowInsetsCompat.(statusBarHeight: Int, navigationBarHeight: Int) -> WindowInsetsCompat = { _, _ -> this },
) {
    // The listener passes the status bar's top inset and the navigation bar's bottom inset to
    // insetsBlock, and returns whatever that block returns. The default block returns the insets
    // unchanged. This replaces any listener set earlier on decorView.
    ViewCompat.setOnApplyWindowInsetsListener(decorView) { _, windowInsets ->
        windowInsets.insetsBlock(
            windowInsets.getInsets(WindowInsetsCompat.Type.statusBars()).top,
            windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom,
        )
    }

    // Once decor fitting is off, content draws under the bars and the transparent colors let it
    // show through. Padding for the bars then has to be applied inside insetsBlock.
    WindowCompat.setDecorFitsSystemWindows(this, false)
    statusBarColor = Color.TRANSPARENT
    navigationBarColor = Color.TRANSPARENT

    // A controller is fetched only if at least one flag is given. A null flag leaves that bar's
    // current appearance as it is.
    if (isBlackStatusBarTextColor != null || isBlackNavigationBarTextColor != null) {
        windowInsetsController.apply {
            isBlackStatusBarTextColor?.let { isAppearanceLightStatusBars = it }
            isBlackNavigationBarTextColor?.let { isAppearanceLightNavigationBars = it }
        }
    }
}


/**
 * 更新窗口属性
 */
fun Window.updateAttributes(block: WindowManager.LayoutParams.() -> Unit) {
    // The window applies the changes only when the attributes are assigned back, so block must not
    // reassign them itself.
    attributes = attributes.apply(block)
}


/**
 * 展示软件键盘
 */
fun Window.showIme(editText: EditText? = null) {
    // Making the field focusable in touch mode lets requestFocus succeed. The controller is then
    // bound to the EditText, or to decorView when it is null.
    editText?.isFocusableInTouchMode = true
    editText?.requestFocus()
    WindowCompat.getInsetsController(this, editText ?: decorView).show(WindowInsetsCompat.Type.ime())
}


/**
 *隐藏软件键盘
 */
fun Window.hideIme() {
    windowInsetsController.hide(WindowInsetsCompat.Type.ime())
}


/**
 * 设置全面屏(沉浸式窗口形式)
 * isFullScreen: 是否全面屏
 * enableCutoutEdges: 启用全屏模式下嵌入副区域
 * statusBar: 控制状态栏全屏
 * navigationBar: 控制导航栏全屏
 * fitsSystemWindows: 适合系统窗口
 * systemBarsBehavior: 系统栏行为
 */
fun Window?.fullScreen(
    isFullScreen: Boolean,
    enableCutoutEdges: Boolean = true,
    statusBar: Boolean = true,
    navigationBar: Boolean = true,
    fitsSystemWindows: Boolean = !isFullScreen,
    systemBarsBehavior: Int = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
) {
    // A null window makes the whole call a no-op.
    this ?: return
    val controller = windowInsetsController
    val lp = attributes
    if (isFullScreen) {
        // layoutInDisplayCutoutMode exists only from API 28, so below that the cutout setting is
        // skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            lp.layoutInDisplayCutoutMode = if (enableCutoutEdges) {
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            } else {
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT
            }
            attributes = lp
        }

        // The behavior is set before the bars are hidden. The default lets a swipe bring the bars
        // back for a short time.
        controller.systemBarsBehavior = systemBarsBehavior
        // When statusBar or navigationBar is false, that bar is left untouched in both branches.
        if (statusBar) {
            controller.hide(WindowInsetsCompat.Type.statusBars())
        }
        if (navigationBar) {
            controller.hide(WindowInsetsCompat.Type.navigationBars())
        }
    } else {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Leaving full screen always resets the cutout mode to default, whatever
            // enableCutoutEdges is.
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT
            attributes = lp
        }
        if (statusBar) {
            controller.show(WindowInsetsCompat.Type.statusBars())
        }
        if (navigationBar) {
            controller.show(WindowInsetsCompat.Type.navigationBars())
        }
    }
    // The default is the opposite of isFullScreen. For example, fullScreen(true) passes false, so
    // content extends into the bar areas, while fullScreen(false) passes true and restores the
    // inset layout.
    WindowCompat.setDecorFitsSystemWindows(this, fitsSystemWindows)
}
