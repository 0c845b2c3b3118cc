/*
 * Kotlin extension functions for Android views: click handling through CompatClickListener,
 * building a background from the KitBackgroundStyleable attributes, scroll-edge checks, IME action
 * hooks, gesture-driven brightness and volume, window-inset readers, and two-way syncing of a
 * BottomNavigationView with a ViewPager2. The background builder reads the view's current
 * background, so a background set earlier wins over the style colours. Volume changes carry their
 * unapplied fraction between calls in a view tag.
 */
package kit.ext

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.TypedArray
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.media.AudioManager
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.annotation.StyleableRes
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.forEach
import androidx.core.view.forEachIndexed
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.bottomnavigation.BottomNavigationView
import kit.R
import kotlin.math.abs

/**
 * A null block removes any click listener. Otherwise a non-null spaceMills replaces the
 * interface's default doubleClickSpaceMills, and the block runs after the inherited onSingleClick.
 */
fun View.onClick(spaceMills: Long? = null, block: ((View) -> Unit)?) {
    if (block == null) {
        setOnClickListener(null)
    } else {
        setOnClickListener(object : CompatClickListener {
            override val doubleClickSpaceMills: Long
                get() = spaceMills ?: super.doubleClickSpaceMills

            override fun onSingleClick(view: View) {
                super.onSingleClick(view)
                block(view)
            }
        })
    }
}

fun View.obtainStyledBackground(attributes: AttributeSet?) {
    // apply returns the same TypedArray, so recycle runs only after handleCustomViewBackground has
    // read every index; the array must not be kept past this call.
    context.obtainStyledAttributes(attributes, R.styleable.KitBackgroundStyleable).apply {
        handleCustomViewBackground(this,
                R.styleable.KitBackgroundStyleable_rippleColor,
                R.styleable.KitBackgroundStyleable_unboundedRipple,
                R.styleable.KitBackgroundStyleable_backgroundNormal,
                R.styleable.KitBackgroundStyleable_backgroundPressed,
                R.styleable.KitBackgroundStyleable_backgroundUnEnable,
                R.styleable.KitBackgroundStyleable_cornerRadius,
                R.styleable.KitBackgroundStyleable_cornerSizeTopLeft,
                R.styleable.KitBackgroundStyleable_cornerSizeTopRight,
                R.styleable.KitBackgroundStyleable_cornerSizeBottomLeft,
                R.styleable.KitBackgroundStyleable_cornerSizeBottomRight,
                R.styleable.KitBackgroundStyleable_strokeColor,
                R.styleable.KitBackgroundStyleable_strokeWidth,
                R.styleable.KitBackgroundStyleable_backgroundShape,
                R.styleable.KitBackgroundStyleable_backgroundAlpha
        )
    }.recycle()
}

private fun View.handleCustomViewBackground(
        array: TypedArray,
        @StyleableRes rippleColorId: Int,
        @StyleableRes unboundedRippleId: Int,
        @StyleableRes backgroundNormalId: Int,
        @StyleableRes backgroundPressedId: Int,
        @StyleableRes backgroundUnEnableId: Int,
        @StyleableRes cornerRadiusId: Int,
        @StyleableRes cornerSizeTopLeftId: Int,
        @StyleableRes cornerSizeTopRightId: Int,
        @StyleableRes cornerSizeBottomLeftId: Int,
        @StyleableRes cornerSizeBottomRightId: Int,
        @StyleableRes strokeColorId: Int,
        @StyleableRes strokeWidthId: Int,
        @StyleableRes backgroundShapeId: Int,
        @StyleableRes backgroundAlphaId: Int,
) {//use.custom.view.background
    // Transparent doubles as the "not set" marker, so an attribute set explicitly to transparent
    // is treated as absent.
    val noColor = Color.TRANSPARENT
    val rippleColor = array.getColor(rippleColorId, noColor)
    val bg: Drawable? = background
    // An existing background is kept and at most wrapped in a ripple; every other attribute is
    // ignored in that case.
    if (bg != null) {
        if (rippleColor != noColor) {
            background = RippleDrawable(ColorStateList.valueOf(rippleColor), bg, null)
        }
        return
    }
    val unboundedRipple = array.getBoolean(unboundedRippleId, false)
    val backgroundAlpha = array.getFloat(backgroundAlphaId, -1.0f)
    val backgroundNormal = array.getColor(backgroundNormalId, noColor)
    val backgroundShape = array.getInt(backgroundShapeId, -1)
    val backgroundPress = array.getColor(backgroundPressedId, noColor)
    val backgroundUnEnable = array.getColor(backgroundUnEnableId, noColor)
    // ColorStateList returns the first entry whose state set matches, so pressed is checked before
    // disabled. The default entry {0} matches any state and must come last.
    val colorMap = mutableListOf<Pair<IntArray, Int>>()
    if (backgroundPress != noColor) colorMap.add(intArrayOf(android.R.attr.state_pressed) to backgroundPress)
    // A negated state attribute matches when that state is absent, here when the view is disabled.
    if (backgroundUnEnable != noColor) colorMap.add(intArrayOf(-android.R.attr.state_enabled) to backgroundUnEnable)
    if (backgroundNormal != noColor) colorMap.add(intArrayOf(0) to backgroundNormal)
    val strokeColor = array.getColor(strokeColorId, noColor)
    // With no fill colours and no stroke, the result is either a ripple with no content or no
    // background at all when rippleColor is unset.
    if (colorMap.size <= 0 && strokeColor == noColor) {
        if (rippleColor != noColor) {
            // backgroundShape takes precedence over unboundedRipple. A null mask with no content
            // gives an unbounded ripple, and a ColorDrawable mask bounds it to the view's
            // rectangle.
            val rippleMaskDrawable: Drawable? = if (backgroundShape >= 0) {
                GradientDrawable().apply {
                    shape = backgroundShape
                    setColor(rippleColor)
                }
            } else if (unboundedRipple) {
                null
            } else {
                ColorDrawable(rippleColor)
            }
            background = RippleDrawable(ColorStateList.valueOf(rippleColor), null, rippleMaskDrawable)
        }
    } else {
        val gradientDrawable = GradientDrawable()
        var rippleMaskGradientDrawable: GradientDrawable? = null
        // A separate mask is built only for a stroke-only background with a ripple. When fill
        // colours exist, the mask stays null and the ripple is clipped to the gradient content
        // itself.
        if (colorMap.size > 0) {
            gradientDrawable.setColor(ColorStateList(colorMap.map { it.first }.toTypedArray(), colorMap.map { it.second }.toIntArray()))
        } else if (rippleColor != noColor) {
            rippleMaskGradientDrawable = GradientDrawable()
            rippleMaskGradientDrawable.setColor(rippleColor)
        }
        // The default -1 means "unset". Any uniform radius of 0 or more, including 0, overrides
        // the per-corner sizes.
        val cornerRadius = array.getDimension(cornerRadiusId, -1.0f)
        if (cornerRadius >= 0.0f) {
            gradientDrawable.cornerRadius = cornerRadius
            rippleMaskGradientDrawable?.cornerRadius = cornerRadius
        } else {
            val cornerSizeTopLeft = array.getDimension(cornerSizeTopLeftId, 0.0f)
            val cornerSizeTopRight = array.getDimension(cornerSizeTopRightId, 0.0f)
            val cornerSizeBottomLeft = array.getDimension(cornerSizeBottomLeftId, 0.0f)
            val cornerSizeBottomRight = array.getDimension(cornerSizeBottomRightId, 0.0f)
            if (cornerSizeTopLeft != 0.0f || cornerSizeTopRight != 0.0f || cornerSizeBottomLeft != 0.0f || cornerSizeBottomRight != 0.0f) {
                // GradientDrawable takes x/y pairs in the order top-left, top-right, bottom-right,
                // bottom-left, so bottom-right is listed before bottom-left.
                val radius = floatArrayOf(
                        cornerSizeTopLeft, cornerSizeTopLeft,
                        cornerSizeTopRight, cornerSizeTopRight,
                        cornerSizeBottomRight, cornerSizeBottomRight,
                        cornerSizeBottomLeft, cornerSizeBottomLeft
                )
                gradientDrawable.cornerRadii = radius
                rippleMaskGradientDrawable?.cornerRadii = radius
            }
        }
        if (strokeColor != noColor) {
            // The width defaults to 1dp and is truncated to whole pixels, so 2.75px becomes 2.
            val strokeWidth = array.getDimension(strokeWidthId, dp(1.0f))
            gradientDrawable.setStroke(strokeWidth.toInt(), strokeColor)
        }
        if (backgroundShape >= 0) {
            gradientDrawable.shape = backgroundShape
            rippleMaskGradientDrawable?.shape = backgroundShape
        }
        // Values from 0 to 1 are fractions and values above 1 up to 255 are absolute, so 0.5 gives
        // 127, 1 gives 255 and 128 stays 128. The default -1 skips this, and only the gradient is
        // affected, not the ripple.
        if (backgroundAlpha >= 0 && backgroundAlpha <= 255) {
            if (backgroundAlpha <= 1) {
                gradientDrawable.alpha = (255.0f * backgroundAlpha).toInt()
            } else {
                gradientDrawable.alpha = backgroundAlpha.toInt()
            }
        }
        background = if (rippleColor != noColor) {
            RippleDrawable(ColorStateList.valueOf(rippleColor), gradientDrawable, rippleMaskGradientDrawable)
        } else {
            gradientDrawable
        }
    }
}

fun <Type : Number> View.dp(dp: Type) = resources.dp(dp)
fun <Type : Number> View.sp(sp: Type) = resources.sp(sp)

/**
 * android 10以后使用
 */
fun ViewGroup.suppressLayoutCompat(suppress: Boolean) {
    // Below Android 10 this does nothing, so layout is never suppressed there.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        suppressLayout(suppress)
    }
}

/**
 * 是否滚动到顶部
 */
fun View?.hadScrollToTop(): Boolean {
    if (this == null) return false
    // A view that cannot scroll at all also reports true here, and likewise for the other edge
    // checks below.
    return !canScrollVertically(-1)
}

/**
 * 是否滚动到底部
 */
fun View?.hadScrollToBottom(): Boolean {
    if (this == null) return false
    return !canScrollVertically(1)
}

/**
 * 是否横向滚动到起始位置
 */
fun View?.hadScrollToStart(): Boolean {
    if (this == null) return false
    return !canScrollHorizontally(-1)
}

/**
 * A null view gives false. Otherwise this is true once the view cannot scroll further toward its
 * end.
 */
fun View?.hadScrollToEnd(): Boolean {
    if (this == null) return false
    return !canScrollHorizontally(1)
}

fun TextView.onSearch(search: (String) -> Unit) {
    onAction(EditorInfo.IME_ACTION_SEARCH, search)
}

/**
 * A null receiver makes every step a no-op. The listener is replaced, so only the latest action
 * and block stay active.
 */
fun TextView?.onAction(imeOptions: Int, block: (String) -> Unit) {
    this@onAction?.imeOptions = imeOptions
    this@onAction?.setSingleLine()
    this@onAction?.setOnEditorActionListener { view, actionId, _ ->
        if (actionId == imeOptions) {
            block(view.text?.toString() ?: "")
            true
        } else {
            true
        }
    }
}

/**
 * 根据滑动偏移设置当前Activity亮度
 */
fun View.setScreenBrightnessSlide(offSet: Float): Float {
    // Returns whatever the Activity-level extension of the same name returns for the activity
    // found from this view's context.
    return context.findActivity().setScreenBrightnessSlide(offSet)
}

/**
 * 根据滑动偏移调整媒体音量,未满一级的偏移记录在tag上
 * 返回当前音量占最大音量的比例
 */
fun View.setVolume(offSet: Float): Float {
    val audioManager: AudioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
    val saveOffVolume = getTag(R.id.player_tag_save_current_volume)
    // offSet is a fraction of the full range. With max 15, an offSet of 0.05 is 0.75 steps, which
    // is stored; a second 0.05 makes 1.5, raising the volume by 1 and keeping 0.5.
    var offVolume = offSet * max
    if (saveOffVolume is Float) {
        offVolume = saveOffVolume + offSet * max
    }
    val audioVolume: Int = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
    var newVolume = audioVolume
    //判断境界情况
    if (abs(offVolume) > 1) {
        // The integer part goes to the volume and the fraction, with its sign, is stored for the
        // next call. For 1.5 the volume rises by 1 and 0.5 is kept; for -1.5, -1 and -0.5.
        setTag(R.id.player_tag_save_current_volume, offVolume % 1)
        newVolume += offVolume.toInt()
    } else {
        setTag(R.id.player_tag_save_current_volume, offVolume)
    }
    // Clamping clears the stored fraction so that pushing past 0 or max does not build up a
    // remainder to undo later.
    if (newVolume < 0) {
        newVolume = 0
        setTag(R.id.player_tag_save_current_volume, null)
    } else if (newVolume > max) {
        newVolume = max
        setTag(R.id.player_tag_save_current_volume, null)
    }
    // Flags 0 changes the stream without showing the system volume UI, and the call is skipped
    // when the level is unchanged.
    if (newVolume != audioVolume) {
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0)
    }
    // For example, level 8 of 15 returns about 0.53.
    return newVolume.toFloat() / max
}

/**
 * Null when no root insets are available, for example before the view is attached. The derived
 * properties below then also return null.
 */
val View.windowInsets: WindowInsetsCompat?
    get() = ViewCompat.getRootWindowInsets(this)

val View.imeVisible: Boolean?
    get() = windowInsets?.imeVisible

val View.imeHeight: Int?
    get() = windowInsets?.imeHeight

val View.statusBarHeight: Int?
    get() = windowInsets?.statusBarHeight

val View.navigationBarHeight: Int?
    get() = windowInsets?.navigationBarHeight

/**
 * Menu item index is used as the page position, so the menu order must match the pager's pages.
 */
fun BottomNavigationView.attachViewPager(viewPager: ViewPager2) {
    viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            super.onPageSelected(position)
            menu.forEachIndexed { index, item ->
                if (index == position && !item.isChecked) {
                    item.isChecked = true
                }
            }
        }
    })
    setOnItemSelectedListener {
        menu.forEachIndexed { index, item ->
            if (it == item && viewPager.currentItem != index) {
                viewPager.setCurrentItem(index, viewPager.isUserInputEnabled)
                return@setOnItemSelectedListener true
            }
        }
        // False is returned when the chosen item's page is already showing or the item is not in
        // the menu.
        false
    }
}

/**
 * Each call installs a fresh GradientDrawable configured by block, replacing any previous
 * background, including a ripple.
 */
fun View.setBackground(block: GradientDrawable.() -> Unit) {
    background = GradientDrawable().apply(block)
}

fun View.setForeground(block: GradientDrawable.() -> Unit) {
    foreground = GradientDrawable().apply(block)
}

/**
 * Unlike the nullable imeVisible property, this returns false when insets are unavailable.
 */
fun View.imeVisible(): Boolean {
    val windowInsets = ViewCompat.getRootWindowInsets(this)
    return windowInsets?.isVisible(WindowInsetsCompat.Type.ime()) ?: false
}

/**
 * Depth-first, pre-order: block runs on the receiver before its children, and each ViewGroup is
 * descended into recursively.
 */
fun View.forEachAll(block: View.() -> Unit) {
    block()
    if (this is ViewGroup)
        forEach { view ->
            view.forEachAll(block)
        }
}

fun View.getString(@StringRes id: Int): String = resources.getString(id)
fun View.getString(@StringRes id: Int, vararg value: Any): String = resources.getString(id, *value)
fun View.getText(@StringRes id: Int): CharSequence = resources.getText(id)
/**
 * ContextCompat resolves the colour against the view context's theme.
 */
fun View.getColor(@ColorRes id: Int): Int = ContextCompat.getColor(context, id)

/**
 * withAlpha defaults to 1.0 when enabling and 0.6 when disabling; passing it explicitly overrides
 * both.
 */
fun View.setEnableWithAlpha(
        enable: Boolean,
        withAlpha: Float = if (enable) 1.0f else 0.6f
) {
    isEnabled = enable
    alpha = withAlpha
}
