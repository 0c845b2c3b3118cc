/*
 * Connects a Media3 MediaBrowser to a subclass of ExoPlayerMediaService without blocking, and
 * reports the result to every caller that asked while the attempt was pending. connect answers at
 * once if a browser is already connected. Otherwise it queues the callback, and only a caller
 * arriving while no build is running releases the old browser and starts a new one. The build's
 * completion listener runs on the main executor. It stores the browser, calls
 * onMediaBrowserCreated, then calls each queued callback with the browser or the thrown error.
 */
package kit.player.session

import android.content.ComponentName
import android.content.Context
import androidx.core.content.ContextCompat
import androidx.media3.session.MediaBrowser
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture

/**
 * The instance is registered with setListener as the browser's listener, so subclasses can
 * override MediaBrowser.Listener methods here.
 */
abstract class ExoPlayerMediaBrowser : MediaBrowser.Listener {
    private var _browser: MediaBrowser? = null

    private var _isConnecting: Boolean = false
    private var _browserFuture: ListenableFuture<MediaBrowser>? = null
    /**
     * Callback arguments are the browser, the error, and whether an existing connection was
     * reused; exactly one of the first two is non-null.
     */
    private val callbackList = mutableListOf<(MediaBrowser?, Throwable?, Boolean)->Unit>()

    open fun <T : ExoPlayerMediaService> connect(
        context: Context,
        serviceCls: Class<T>,
        resultCall: (MediaBrowser?, Throwable?, Boolean)->Unit,
    ) {
        val browser = _browser
        // Only this path passes true as the third argument; completions of a new build pass false.
        if (browser?.isConnected == true) {
            // 已经连接成功
            resultCall(browser, null, true)
            return
        }
        // 保存连接结果回调
        callbackList.add(resultCall)
        // A build is already pending, and the callback queued above will be run when it completes.
        if (_isConnecting) {
            return
        }
        _isConnecting = true
        // Drops any earlier browser that is no longer connected, and any earlier future, before a
        // new one replaces them.
        release()

        val future = MediaBrowser.Builder(
            context,
            SessionToken(context, ComponentName(context, serviceCls))
        ).setListener(this).buildAsync()
        _browserFuture = future
        future.addListener({
            // The callbacks are taken and cleared first, so a callback may connect again.
            val callbacks = callbackList.toList()
            //清空旧回调
            callbackList.clear()
            _isConnecting = false
            try {
                // 等待异步创建完成
                val browser = future.get()
                this._browser = browser
                onMediaBrowserCreated(browser)
                // 通知初始化成功
                for (callback in callbacks) {
                    callback(browser, null, false)
                }
            } catch (e: Throwable) {
                // 通知初始化失败
                for (callback in callbacks) {
                    callback(null, e, false)
                }
            }
        }, ContextCompat.getMainExecutor(context))
    }

    /** 释放资源  */
    open fun release() {
        _browser?.clearMediaItems()
        _browser?.release()
        _browser = null
        _browserFuture?.let(MediaBrowser::releaseFuture)
        _browserFuture = null
    }

    /**
     * Hook run on the main thread after the browser is stored and before any queued callback; it
     * does nothing by default.
     */
    open fun onMediaBrowserCreated(browser: MediaBrowser) {

    }
}
