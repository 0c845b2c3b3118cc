/*
 * Executes an OkHttp call on the current thread inside a cancellable suspension, returning its
 * response or rethrowing its failure.
 */
package kit.ext

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

suspend fun awaitHttpResponseIoThread(client: OkHttpClient, request: Request, callBlock: Call.() -> Unit = AwaitHttpResponseIoThreadCallBlockDefault): Response {
  return suspendCancellableCoroutine {
    val call = client.newCall(request)
    call.callBlock()
    // Registered before the blocking execute, so a cancellation during it aborts the call.
    it.invokeOnCancellation {
      call.cancel()
    }
    try {
      it.resume(call.execute())
    } catch (throwable: Throwable) {
      it.resumeWithException(throwable)
    }
  }
}
