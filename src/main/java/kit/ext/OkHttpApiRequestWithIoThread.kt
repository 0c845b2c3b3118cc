/*
 * Runs an OkHttpApi request as a suspending call and turns the response into a typed result.
 * requestWithIoThread builds the request with onRequestBuild and runs it through awaitResponse,
 * moving to Dispatchers.IO when isMainThread() returns true. It then passes the body through
 * onTransformResponse, optionally caches it, and returns it as a string or parses it with gson.
 * awaitResponse wraps a blocking execute in a cancellable coroutine.
 */
package kit.ext

import com.google.gson.reflect.TypeToken
import java.lang.reflect.ParameterizedType
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

/**
 * 构建请求并执行，将响应结果转换为 [T]
 * @param cache:是否开启缓存
 * @param customType：不为空时按此类型解析响应
 */
@Suppress("UNCHECKED_CAST")
suspend inline fun <reified T> OkHttpApi.requestWithIoThread(
    name: String, params: Any?, requestBody: RequestBody?,
    cache: Boolean, customType: ParameterizedType?
): T? {
    val request = onRequestBuild(name, params, requestBody).build()
    val client = getHttpClient()
    val response = if (isMainThread()) {
        withContext(Dispatchers.IO) {
            client.awaitResponse(request)
        }
    } else {
        client.awaitResponse(request)
    }
    val resultStr = onTransformResponse(name, request, response)
    if (cache) {
        onCacheHttpApi(name, request, params, resultStr)
    }
    // A String target gets the transformed text unparsed; other types use customType when given,
    // otherwise T's reified type from an anonymous TypeToken.
    return if (T::class.java == String::class.java) {
        resultStr as T
    } else {
        gson.fromJson<T>(
            resultStr,
            customType ?: object : TypeToken<T>() {}.type
        )
    }
}

@PublishedApi
internal suspend fun OkHttpClient.awaitResponse(request: Request): Response =
    suspendCancellableCoroutine { continuation ->
        val call = newCall(request)
        // Cancelling the coroutine cancels the OkHttp call, so a blocked execute can end early.
        continuation.invokeOnCancellation {
            call.cancel()
        }
        try {
            // execute blocks the current thread, and any exception it throws is rethrown to the
            // suspended caller.
            continuation.resume(call.execute())
        } catch (e: Throwable) {
            continuation.resumeWithException(e)
        }
    }
