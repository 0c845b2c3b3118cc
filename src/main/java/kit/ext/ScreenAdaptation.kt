/*
 * Computes replacement display densities so that a fixed number of design dp spans the screen,
 * then writes them into a Resources' DisplayMetrics. All values come from a copy of the
 * application's metrics taken at construction. Density feeds scaledDensity, xdpi, ydpi and
 * densityDpi, and setCustomDensity either applies them or restores that copy.
 */
package kit.ext

import android.app.Activity
import android.content.res.Resources
import android.util.DisplayMetrics
import kit.KitConfig
import kotlin.math.max
import kotlin.math.min

class ScreenAdaptation(
    private val enableScreenAdaptation: Boolean = KitConfig.enableScreenAdaptation,
    private val enableScaleFontBySystem: Boolean = KitConfig.enableScaleFontBySystem,
    private val screenAdaptationByWidth: Boolean = KitConfig.screenAdaptationByWidth,
    private val screenAdaptationUiDp: Int = KitConfig.screenAdaptationUiDp,
    private val scaledDensityScaleFactor: Float = KitConfig.scaledDensityScaleFactor
) {

    private val appResource get() = app.resources

    /**
     * Copied once: activity resources share the app's DisplayMetrics, which setCustomDensity
     * overwrites, so reading them live would compound the scale on every call.
     */
    private val appDisplayMetrics = DisplayMetrics().apply { setTo(appResource.displayMetrics) }

    private val appDensity
        get() = appDisplayMetrics.density

    private val appScaledDensity
        get() = appDensity * appResource.configuration.fontScale

    private val appXdpi
        get() = appDisplayMetrics.xdpi

    private val appYdpi
        get() = appDisplayMetrics.ydpi

    /**
     * Scaled density per dp. When system font scaling is disabled, dividing by fontScale cancels
     * the user's font setting and leaves plain appDensity.
     */
    private val customFontScaleDensity
        get() = appScaledDensity / if (enableScaleFontBySystem) 1f else appResource.configuration.fontScale

    /**
     * The shorter screen side (by width) or the longer side, in pixels, divided by the design dp.
     * For example, a 1080x2340 screen with 360 design dp gives 3.0.
     */
    val density
        get() = (if (screenAdaptationByWidth) {
            min(appDisplayMetrics.widthPixels.toFloat(), appDisplayMetrics.heightPixels.toFloat())
        } else {
            max(appDisplayMetrics.widthPixels.toFloat(), appDisplayMetrics.heightPixels.toFloat())
        }) / screenAdaptationUiDp

    /**
     * Keeps the ratio of customFontScaleDensity to appDensity, then applies the configured factor.
     * With system scaling off and a factor of 1, it equals density.
     */
    val scaledDensity
        get() = density * (customFontScaleDensity / appDensity) * scaledDensityScaleFactor

    val xdpi get() = density / appDensity * appXdpi

    val ydpi get() = density / appDensity * appYdpi

    /**
     * DENSITY_DEFAULT is 160, so a density of 3.0 gives 480.
     */
    val densityDpi get() = (DisplayMetrics.DENSITY_DEFAULT * density).toInt()

    fun setCustomDensity(activity: Activity, enable: Boolean) = setCustomDensity(activity.resources, enable)

    fun setCustomDensity(resources: Resources, enable: Boolean): Resources {
        // When adaptation is disabled, the resources come back untouched, including when enable is
        // false.
        if (!enableScreenAdaptation) return resources
        with(resources.displayMetrics) {
            if (enable) {
                density = this@ScreenAdaptation.density
                scaledDensity = this@ScreenAdaptation.scaledDensity
                densityDpi = this@ScreenAdaptation.densityDpi
                xdpi = this@ScreenAdaptation.xdpi
                ydpi = this@ScreenAdaptation.ydpi
            } else {
                setTo(appDisplayMetrics)
            }
        }
        return resources
    }

}
