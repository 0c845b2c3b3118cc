/*
 * Wraps AppCompatDialog so the content view decides the dialog window. setContentView passes the
 * view's layout params through onLayoutDialog into the window attributes, then picks an animation
 * from the resulting gravity. Unless isFullScreen() is true, the window draws under transparent
 * system bars and each insets dispatch goes to onApplyWindowInsets. The cancel flags are kept in
 * private fields so that onTouchEvent can dismiss when a press starts and ends outside every
 * content child.
 */
package kit.dialog

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.annotation.CallSuper
import androidx.annotation.StyleRes
import androidx.appcompat.app.AppCompatDialog
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import kit.R
import kit.ext.GravityVertical
import kit.ext.dp
import kit.ext.fullScreen
import kit.ext.observeData
import kit.ext.observeError
import kit.ext.observeRunning
import kit.ext.observeSuccess
import kit.ext.sp
import kit.livedata.StateLiveData
import kit.ui.IKitUI

/**
 * 对 [AppCompatDialog] 进行封装，单独 window 主动处理 [WindowInsetsCompat]
 */
open class KitDialog(
    context: Context,
    theme: Int = R.style.KitDialogStyle
) : AppCompatDialog(context, theme), IKitUI {

    /**
     * These are open getters over the private copies below. isTouchOutSide reads them, so an
     * override changes outside-touch dismissal without changing the platform flags.
     */
    open val isCancelable get() = _isCancelable
    open val isCanceledOnTouchOutside get() = _isCanceledOnTouchOutside

    private var _isCancelable = true
    private var _isCanceledOnTouchOutside = true
    /**
     * Set on each ACTION_DOWN. ACTION_UP dismisses only if this is true and the release is also
     * outside, so a drag from inside to outside does not dismiss.
     */
    private var isDownTouchOutSide = false

    @CallSuper
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // onCreate runs on first show; both flags start true and keep any values set before then.
        // Cancelable goes last, since setCanceledOnTouchOutside(true) turns it back on.
        setCanceledOnTouchOutside(_isCanceledOnTouchOutside)
        setCancelable(_isCancelable)

        // A null result from createView sets no content here. A non-null view goes through the
        // overridden setContentView, so its layout params decide window size, gravity and
        // animation.
        createView(
            layoutInflater,
            findViewById<ViewGroup>(android.R.id.content),
            savedInstanceState
        )?.run {
            setContentView(this)
        }
        initUi(savedInstanceState)
        initObserver()
        initData()

        if (isFullScreen()) {
            window?.fullScreen(true)
        } else {
            window?.run {
                // Only the status bar top and the navigation bar bottom are passed on. Whatever
                // onApplyWindowInsets returns, by default the unchanged insets, goes back to the
                // framework.
                ViewCompat.setOnApplyWindowInsetsListener(decorView) { _, insets ->
                    val statusBarsInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars())
                    val statusBarsHeight = statusBarsInsets.top
                    val navigationBarsBottom =
                        insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom

                    onApplyWindowInsets(insets, statusBarsHeight, navigationBarsBottom)
                }
                // With decor fitting off, content draws under the bars and shows through the
                // transparent bar colours. Any padding for the bars is left to
                // onApplyWindowInsets.
                WindowCompat.setDecorFitsSystemWindows(this, false)

                statusBarColor = Color.TRANSPARENT
                navigationBarColor = Color.TRANSPARENT
            }
        }
    }

    /**
     * A view inflated without a parent has null layoutParams. The two-argument overload then falls
     * back to the window's computed size.
     */
    override fun setContentView(view: View) {
        setContentView(
            view,
            view.layoutParams
        )
    }

    @CallSuper
    override fun setContentView(view: View, params: ViewGroup.LayoutParams?) {
        val window = window ?: run {
            super.setContentView(view, params)

            return
        }

        // onLayoutDialog edits the window's own attributes object. Assigning it back is what
        // applies the new size, gravity and flags.
        val dialogWindowLayoutParams = onLayoutDialog(
            window,
            window.attributes,
            view,
            params
        ).also {
            window.attributes = it
        }

        // An override may return null, which leaves the window animations unchanged.
        getDialogAnimations(dialogWindowLayoutParams)?.run(::setDialogAnimations)

        // addContentView appends rather than replaces, so each call adds another child to the
        // content frame. With no view params, the window's width and height are used, for example
        // WRAP_CONTENT for both.
        params?.run {
            addContentView(view, params)
        } ?: run {
            addContentView(
                view,
                ViewGroup.LayoutParams(
                    dialogWindowLayoutParams.width,
                    dialogWindowLayoutParams.height
                )
            )
        }
    }

    @CallSuper
    open fun setDialogAnimations(@StyleRes resId: Int) {
        window?.setWindowAnimations(resId)
    }

    /**
     * @param window dialog 窗口
     * @param windowLP 窗口布局参数
     * @param view 填充进入 dialog 的 view
     * @param viewLP [view] layout params
     * @return 窗口布局参数
     */
    @CallSuper
    open fun onLayoutDialog(
        window: Window,
        windowLP: WindowManager.LayoutParams,
        view: View,
        viewLP: ViewGroup.LayoutParams?
    ): WindowManager.LayoutParams = windowLP.also { winParams ->
        winParams.width = toWindowSize(viewLP?.width)
        winParams.height = toWindowSize(viewLP?.height)

        // Gravity is copied only from FrameLayout params. Other param types keep the window's
        // current gravity, and that gravity then picks the animation.
        if (viewLP is FrameLayout.LayoutParams) {
            winParams.gravity = viewLP.gravity
        }

        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        // ColorDrawable() has colour 0, so the window background is transparent. Blur behind is
        // requested only from API 31.
        window.setBackgroundDrawable(ColorDrawable())
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            window.addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND)
        }
    }

    /**
     * Only MATCH_PARENT carries over. WRAP_CONTENT, a fixed size such as 300, and null all become
     * WRAP_CONTENT.
     */
    open fun toWindowSize(viewSize: Int?): Int {
        return when (viewSize) {
            ViewGroup.LayoutParams.MATCH_PARENT -> {
                WindowManager.LayoutParams.MATCH_PARENT
            }
            else -> WindowManager.LayoutParams.WRAP_CONTENT
        }
    }

    @StyleRes
    open fun getDialogAnimations(windowLayoutParams: WindowManager.LayoutParams): Int? {
        val gravity = windowLayoutParams.gravity
        // Top gravity maps to PopupWindowTopIn, center to AnimScaleCenter and bottom to
        // PopupWindowBottomIn. This version never returns null.
        return when (GravityVertical(gravity)) {
            GravityVertical.Top -> R.style.PopupWindowTopIn
            GravityVertical.Center -> R.style.AnimScaleCenter
            GravityVertical.Bottom -> R.style.PopupWindowBottomIn
        }
    }

    /**
     * @return 是否全屏显示，默认不是。与 [onApplyWindowInsets] 对齐
     */
    open fun isFullScreen(): Boolean = false

    /**
     * @return 在 dialog 窗口下对 [WindowInsetsCompat] 进行处理。
     * [View.setOnApplyWindowInsetsListener]
     */
    open fun onApplyWindowInsets(
        insets: WindowInsetsCompat,
        statusBarsHeight: Int,
        navigationBarHeight: Int
    ) = insets

    @CallSuper
    override fun dismiss() {
        // Any Throwable from the platform dismiss is printed and not rethrown.
        try {
            super.dismiss()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Both setters store the value after calling through, so isTouchOutSide stays in step even
     * when they are called before onCreate.
     */
    override fun setCancelable(flag: Boolean) {
        super.setCancelable(flag)

        _isCancelable = flag
    }

    override fun setCanceledOnTouchOutside(cancel: Boolean) {
        super.setCanceledOnTouchOutside(cancel)

        _isCanceledOnTouchOutside = cancel
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                isDownTouchOutSide = isTouchOutSide(event)

                super.onTouchEvent(event)
            }
            MotionEvent.ACTION_UP -> {
                // This calls dismiss() directly, so an OnCancelListener is not notified, and the
                // UP event is consumed.
                return if (isDownTouchOutSide && isTouchOutSide(event)) {
                    dismiss()
                    true
                } else {
                    super.onTouchEvent(event)
                }
            }
            else -> super.onTouchEvent(event)
        }
    }

    private fun isTouchOutSide(event: MotionEvent): Boolean {
        // When either flag is off, no touch counts as outside. Otherwise each content child's
        // bounds are tested; Rect.contains excludes the right and bottom edges, so with a child at
        // (0,100)-(1080,700) a touch at y 700 is outside. A missing content frame also counts as
        // outside.
        if (isCancelable && isCanceledOnTouchOutside) {
            window?.findViewById<ViewGroup>(android.R.id.content)?.run {
                for (index in 0 until childCount) {
                    val rect = getChildAt(index).run {
                        Rect(left, top, right, bottom)
                    }
                    val isInsideRect = rect.contains(event.x.toInt(), event.y.toInt())
                    if (isInsideRect) {
                        return false
                    }
                }
            }

            return true
        }
        return false
    }

    @Deprecated("Deprecated", ReplaceWith("itemView.dp(this)", "kit.ext.dp"))
    val Float.dp: Float
        get() = context.dp(this)

    @Deprecated("Deprecated", ReplaceWith("itemView.dp(this)", "kit.ext.dp"))
    val Float.sp: Float
        get() = context.sp(this)

    @Deprecated("Deprecated", ReplaceWith("itemView.dp(this)", "kit.ext.dp"))
    val Int.dp: Int
        get() = context.dp(this)

    @Deprecated("Deprecated", ReplaceWith("itemView.dp(this)", "kit.ext.dp"))
    val Int.sp: Int
        get() = context.sp(this)

    /**
     * Each observe helper forwards to the kit.ext function of the same name with this dialog as
     * the first argument. It returns the LiveData and its observer as a Pair.
     */
    fun <T, Data : LiveData<T>> Data.observeData(
        isObserver: Boolean = true,
        observer: Observer<T>
    ): Pair<Data, Observer<T>> = observeData(this@KitDialog, isObserver, observer)

    fun <T, Data : LiveData<StateLiveData.State<T>>> Data.observeSuccess(
        isObserver: Boolean = true,
        observer: (T) -> Unit
    ): Pair<Data, Observer<StateLiveData.State<T>>> =
        observeSuccess(this@KitDialog, isObserver, observer)

    fun <T, Data : LiveData<StateLiveData.State<T>>> Data.observeError(
        isObserver: Boolean = true,
        observer: (Throwable, T?) -> Unit
    ): Pair<Data, Observer<StateLiveData.State<T>>> =
        observeError(this@KitDialog, isObserver, observer)

    fun <T, Data : LiveData<StateLiveData.State<T>>> Data.observeRunning(
        isObserver: Boolean = true,
        observer: (T?) -> Unit
    ): Pair<Data, Observer<StateLiveData.State<T>>> =
        observeRunning(this@KitDialog, isObserver, observer)
}
