/*
 * Abstract launch activity that installs the AndroidX splash screen before super.onCreate and
 * supplies no content view of its own. It keeps the splash visible while onKeepOnScreenCondition
 * returns true, then gives the exit to the subclass's onExitSplashScreen.
 */
package kit.activity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.splashscreen.SplashScreenViewProvider
import kit.ui.UiType

/**
 * 启动页的 [Activity]
 *
 * 应该采用 style 的方式设置并在 AndroidManifest.xml 中把它设置为 launch activity
 */
abstract class SplashActivity : KitActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // 在 super.onCreate 之前安装启动画面
        val splashScreen = installSplashScreen()
        super.onCreate(savedInstanceState)
        // The condition is checked again each time the splash screen is about to draw.
        splashScreen.setKeepOnScreenCondition {
            return@setKeepOnScreenCondition onKeepOnScreenCondition()
        }
        splashScreen.setOnExitAnimationListener {
            // With an exit listener set, the subclass must remove the splash view itself through
            // the provider.
            return@setOnExitAnimationListener onExitSplashScreen(it)
        }
    }

    override fun getUiType(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): UiType? {
        return null
    }

    /**
     * 控制何时需要保持启动画面可见，即保持其显示在屏幕上
     *
     * 直到返回 false，则会关闭
     *
     * @return 返回 true 将保持启动画面显示在屏幕上，返回 false 意味着初始化结束，将关闭启动画面
     */
    open fun onKeepOnScreenCondition(): Boolean {
        // The default false lets the splash close as soon as the app's first frame is ready.
        return false
    }

    /**
     * 启动屏幕结束时执行的逻辑
     *
     * @param provider 启动画面视图的提供者
     */
    abstract fun onExitSplashScreen(provider: SplashScreenViewProvider)

}
