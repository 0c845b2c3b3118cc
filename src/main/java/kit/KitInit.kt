/*
 * Startup initializer with no dependencies: it stores the Application in internalApp, then sets up
 * logback's default logcat output, and returns the same Application.
 */
package kit

import android.app.Application
import android.content.Context
import androidx.startup.Initializer
import ch.qos.logback.classic.android.BasicLogcatConfigurator
import kit.ext.internalApp

/**
 * 全局调用BasicLogcatConfigurator.configureDefaultContext()初始化日志
 */
class KitInit : Initializer<Application> {
    override fun create(context: Context) = (context as Application).also {
        internalApp = it
        BasicLogcatConfigurator.configureDefaultContext()
    }

    override fun dependencies(): List<Class<out Initializer<*>>> {
        return emptyList()
    }
}
