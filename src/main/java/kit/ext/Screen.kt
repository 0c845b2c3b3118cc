/*
 * Holds one lazily created ScreenAdaptation for the whole app and forwards its computed densities
 * and its resources patching call.
 */
package kit.ext

import android.content.res.Resources

object Screen {

    private val screenAdaptation by lazy { ScreenAdaptation() }

    val density get() = screenAdaptation.density

    val scaledDensity get() = screenAdaptation.scaledDensity

    val densityDpi get() = screenAdaptation.densityDpi

    fun setCustomDensity(resources: Resources, enable: Boolean) = screenAdaptation.setCustomDensity(resources, enable)

}
