/*
 * Runs an OkHttp request from a coroutine and turns the response into a value, moving to the IO
 * dispatcher when called on the main thread. A transformer may handle the response first;
 * otherwise the status is checked and the body is parsed with Gson.
 */
package kit.ext

import com.google.gson.reflect.TypeToken
import java.lang.reflect.ParameterizedType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

suspend fun awaitHttpResultWithIoThread(
    request: Request,
    client: OkHttpClient,
    callBlock: (Call) -> Any?,
    customType: ParameterizedType?,
    transformer: (Response) -> Any?,
): Any? {
    val originResult: Response = if (isMainThread()) {
        withContext(Dispatchers.IO) {
            awaitHttpResponseIoThread(client, request) { callBlock(this) }
        }
    } else {
        suspendCancellableCoroutine<Response> { continuation ->
            val newCall = client.newCall(request)
            callBlock(newCall)
            // The cancel handler is registered before execute, so cancelling the coroutine cancels
            // the blocking call, and the coroutine resumes with that failure.
            continuation.invokeOnCancellation { newCall.cancel() }
            try {
                continuation.resumeWith(Result.success(newCall.execute()))
            } catch (e: Throwable) {
                continuation.resumeWith(Result.failure(e))
            }

        }
    }
    // A non-null transformer result is returned as is, which skips the status and body checks.
    val target = transformer(originResult)
    if (target != null) {
        return target
    }
    //1,检查Response
    val httpResponseException = checkHttpResponseCode(originResult.code)
    if (httpResponseException != null) {
        // The response is closed before throwing because its body is never read on this path.
        originResult.close()
        throw CompatHttpException(
            errorCode = httpResponseException.errorCode,
            msg = "${httpResponseException.message}(${httpResponseException.errorCode})"
        )
    }
    //2,处理返回值
    val result = originResult.body?.string()
    if (result.isNullOrBlank()) {
        throw CompatHttpException(
            errorCode = originResult.code,
            msg = originResult.message
        )
    } else {
        // Without customType, Gson returns generic maps, lists, numbers or strings.
        return gson.fromJson(result, customType ?: object : TypeToken<Any>() {}.type)
    }
}
