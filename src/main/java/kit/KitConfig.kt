/*
 * Holds app-wide settings as plain mutable properties with defaults, for font scaling, screen
 * adaptation, click spacing and log storage.
 */
package kit

import kit.ext.app
import kit.ext.appendWithSeparator

/**
 * The first access to this object computes logDir through app, so app must already be usable by
 * then.
 */
object KitConfig {
    var isDebug = false

    /**
     * 设置是否跟随系统字体变化
     */
    var enableScaleFontBySystem = false

    /**
     * 全局跟随系统字体缩放的缩放因子值，enableScaleFontBySystem为true时生效,默认0.96f
     */
    var scaledDensityScaleFactor = 0.96f

    /**
     * 是否开启屏幕适配
     */
    var enableScreenAdaptation = true

    /**
     * 设计图尺寸（单位dp）
     */
    var screenAdaptationUiDp = 360

    /**
     * enableScreenAdaptation为true时生效，为true时按照宽度进行等比例适配，为false时按照高度进行等比例适配
     */
    var screenAdaptationByWidth = true


    /**
     * 双击按钮间隔时间（毫秒）
     */
    var doubleClickSpaceMills = 100L

    /**
     * 日志保存路径
     */
    var logDir = app.getFileStreamPath("").absolutePath.appendWithSeparator("app_log")
}
