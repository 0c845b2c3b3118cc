package kit.ext

import androidx.core.view.WindowInsetsCompat

/**
 * 获取软键盘是否显示
 */
val WindowInsetsCompat.imeVisible: Boolean
    get() = isVisible(WindowInsetsCompat.Type.ime())


/**
 * 获取软键盘高度
 */
val WindowInsetsCompat.imeHeight: Int
    get() = getInsets(WindowInsetsCompat.Type.ime()).bottom


/**
 * 获取状态栏高度
 */
val WindowInsetsCompat.statusBarHeight: Int
    get() = getInsets(WindowInsetsCompat.Type.statusBars()).top


/**
 * 获取导航栏高度
 */
val WindowInsetsCompat.navigationBarHeight: Int
    get() = getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
