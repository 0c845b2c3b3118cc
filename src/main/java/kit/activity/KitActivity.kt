/*
 * Base activity whose onCreate first discards saved fragment state, then picks system bar icon
 * appearance from night mode. After that it builds content through createView and adds it to
 * android.R.id.content, and calls initUi, initObserver and initData in that order. Every
 * getResources call goes through Screen.setCustomDensity. Failures from setRequestedOrientation
 * are swallowed, and fragment state is stripped again when state is saved. Member helpers observe
 * LiveData with this activity as the lifecycle owner.
 */
package kit.activity

import android.content.res.Resources
import android.os.Bundle
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import kit.ext.Screen
import kit.ext.dp
import kit.ext.isUiModeNight
import kit.ext.observeData
import kit.ext.observeError
import kit.ext.observeRunning
import kit.ext.observeSuccess
import kit.ext.isAppearanceLightNavigationBars
import kit.ext.isAppearanceLightStatusBars
import kit.ext.sp
import kit.livedata.StateLiveData
import kit.ui.IKitUI

abstract class KitActivity : AppCompatActivity(), IKitUI {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Clears the support and platform fragment keys, and the same keys inside the nested
        // saved-state registry bundle, before super.onCreate reads them, so no saved fragment
        // state is found there.
        savedInstanceState?.putParcelable("android:support:fragments", null)
        savedInstanceState?.putParcelable("android:fragments", null)
        savedInstanceState?.getBundle("androidx.lifecycle.BundlableSavedStateRegistry.key")?.let {
            it.remove("android:support:fragments")
            it.remove("android:fragments")
        }
        super.onCreate(savedInstanceState)

        // 根据夜间模式设置状态栏和导航栏的图标颜色
        val isAppearanceLight = !isUiModeNight()
        window.isAppearanceLightStatusBars = isAppearanceLight
        window.isAppearanceLightNavigationBars = isAppearanceLight

        val inflater = layoutInflater
        val container: ViewGroup? = findViewById(android.R.id.content)
        // A null view adds nothing; otherwise the view keeps its own layoutParams, or fills the
        // parent both ways when it has none.
        createView(inflater, container, savedInstanceState)?.let { view ->
            addContentView(
                view,
                view.layoutParams ?: ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            )
        }
        // Runs after the content is attached; observers are registered before initData starts
        // loading.
        initUi(savedInstanceState)
        initObserver()
        initData()
    }

    override fun getResources(): Resources {
        // Each resources lookup passes the supportCustomDensity flag, so a subclass returning
        // false opts out.
        return Screen.setCustomDensity(super.getResources(), supportCustomDensity())
    }

    /**
     * 让子布局支持自定义适配尺寸
     */
    open fun supportCustomDensity() = true

    /**
     * 忽略设置屏幕方向时抛出的异常
     */
    override fun setRequestedOrientation(requestedOrientation: Int) {
        try {
            // Any throwable from the platform is printed and dropped, leaving the orientation
            // request without effect.
            super.setRequestedOrientation(requestedOrientation)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Stripping happens after super so it removes the fragment state that super just wrote;
        // errors are only printed.
        super.onSaveInstanceState(outState)
        try {
            outState.putParcelable("android:support:fragments", null)
            outState.putParcelable("android:fragments", null)
            outState.getBundle("androidx.lifecycle.BundlableSavedStateRegistry.key")?.let {
                it.remove("android:support:fragments")
                it.remove("android:fragments")
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    @Deprecated(
        "Deprecated",
        replaceWith = ReplaceWith("itemView.dp(this)", "kit.ext.dp")
    )
    /**
     * These conversions go through the overridden getResources, so custom density applies to them.
     */
    val Float.dp: Float
        get() = resources.dp(this)

    @Deprecated(
        "Deprecated",
        replaceWith = ReplaceWith("itemView.dp(this)", "kit.ext.dp")
    )
    val Float.sp: Float
        get() = resources.sp(this)

    @Deprecated(
        "Deprecated",
        replaceWith = ReplaceWith("itemView.dp(this)", "kit.ext.dp")
    )
    val Int.dp: Int
        get() = resources.dp(this)

    @Deprecated(
        "Deprecated",
        replaceWith = ReplaceWith("itemView.dp(this)", "kit.ext.dp")
    )
    val Int.sp: Int
        get() = resources.sp(this)

    /**
     * Binds this activity as the lifecycle owner and passes isObserver through unchanged.
     */
    fun <T, Data : LiveData<T>> Data.observeData(
        isObserver: Boolean = true,
        observer: Observer<T>
    ) = observeData(this@KitActivity, isObserver, observer)

    fun <T, Data : LiveData<StateLiveData.State<T>>> Data.observeSuccess(
        isObserver: Boolean = true,
        observer: (T) -> Unit
    ) = observeSuccess(this@KitActivity, isObserver, observer)

    fun <T, Data : LiveData<StateLiveData.State<T>>> Data.observeError(
        isObserver: Boolean = true,
        observer: (Throwable, T?) -> Unit
    ) = observeError(this@KitActivity, isObserver, observer)

    fun <T, Data : LiveData<StateLiveData.State<T>>> Data.observeRunning(
        isObserver: Boolean = true,
        observer: (T?) -> Unit
    ) = observeRunning(this@KitActivity, isObserver, observer)
}
