/*
 * Builds Glide's app module by running OkHttp's library module and then CompatGlideModule against
 * the same registry; only CompatGlideModule sets builder options.
 */
package com.bumptech.glide

import android.content.Context
import com.bumptech.glide.integration.okhttp3.OkHttpLibraryGlideModule
import kit.ext.CompatGlideModule

internal class GeneratedAppGlideModuleImpl(context: Context) : GeneratedAppGlideModule() {
    private val appGlideModule = CompatGlideModule()
    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        // Runs first, so the app module's registrations are applied on top of OkHttp's.
        OkHttpLibraryGlideModule().registerComponents(context, glide, registry)
        appGlideModule.registerComponents(context, glide, registry)
    }

    override fun applyOptions(context: Context, builder: GlideBuilder) {
        appGlideModule.applyOptions(context, builder)
    }

    /**
     * Off, so only the modules called here are used.
     */
    override fun isManifestParsingEnabled() = false
}
