package kit.ext

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

/**
 * The app's Glide module. com.bumptech.glide.GeneratedAppGlideModuleImpl, which Glide loads by
 * reflection, wraps it after registering the OkHttp integration; it keeps Glide's default options
 * and components.
 */
@GlideModule
class CompatGlideModule : AppGlideModule()
