/*
 * Provides lazily made handlers for the main thread and for one shared background thread, which
 * starts on first use, plus a main-thread check.
 */
package kit.ext

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper

val mainHandler by lazy { Handler(Looper.getMainLooper()) }

val handlerThread by lazy {
    HandlerThread("kit-handle-thread").apply { start() }
}

val threadLooper: Looper
    get() = handlerThread.looper

val threadHandler by lazy { Handler(threadLooper) }

fun isMainThread() = Looper.getMainLooper() == Looper.myLooper()
