/*
 * Runs one blocking OkHttp call inside a cancellable coroutine, letting the caller configure the
 * call first and cancelling it if the coroutine is cancelled.
 */
package kit.ext

import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Coroutine Runnable extract for an await http request.
 *
 */
internal open class AwaitHttpResponseCoroutine(
    private val client: OkHttpClient,
    private val request: Request,
    private val callBlock: Call.() -> Unit
) {
    suspend operator fun invoke(): Response {
        return suspendCancellableCoroutine {
            val call = client.newCall(request)
            call.callBlock()
            it.invokeOnCancellation(AwaitHttpCancelCallHandler(call))
            // Any exception thrown by execute resumes the coroutine as a failure instead of
            // escaping the block.
            it.resumeWith(runCatching { call.execute() })
        }
    }
}
