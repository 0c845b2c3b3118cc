/*
 * Wraps a blocking OkHttp call in a suspending function, so a cancelled coroutine cancels the call
 * while it runs on the caller's thread.
 */
package kit.ext

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

// 同步执行请求并挂起等待结果，协程取消时取消该请求
suspend fun Request.awaitHttpResponse(client: OkHttpClient): Response = suspendCancellableCoroutine { cont ->
    val call = client.newCall(this)
    // Registered before execute, so a cancellation during the blocking call aborts it.
    cont.invokeOnCancellation { call.cancel() }
    try {
        cont.resume(call.execute())
    } catch (e: Throwable) {
        // Any failure, including the one from a cancelled call, is rethrown to the caller.
        cont.resumeWithException(e)
    }
}
