/*
 * Performs a GET for OkHttpApi, appending the params object to the path as a URL-encoded query
 * string. On the main thread it hands the whole request to request<T> on the IO dispatcher and
 * returns that result. Otherwise it builds the request with onRequestBuild, executes it in a
 * cancellable suspension, turns the response into a string with onTransformResponse and optionally
 * passes it to onCacheHttpApi. The string is returned as-is when T is String, otherwise parsed by
 * gson.
 */
package kit.ext

import com.google.gson.reflect.TypeToken

import java.lang.reflect.ParameterizedType
import java.net.URLEncoder

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

import okhttp3.Response

import org.json.JSONObject

suspend inline fun <reified T> OkHttpApi.getWithIoThread(path: String,
                                                         params: Any?,
                                                         cache: Boolean,
                                                         customType: ParameterizedType?): T {
    // Append the params to the path as a query string
    val final = if (params != null) {
        // The params go through toJson and back into a JSONObject, so only top-level keys become
        // query pairs and nested values are appended as their toString text.
        val json = JSONObject(params.toJson())
        val stringBuilder = StringBuilder()
        // For example, "a?x=1" gets "&", "a?" and "a?x=1&" get nothing, and "a" gets "?".
        if (path.contains("?")) {
            if (!path.endsWith("?") && !path.endsWith("&")) {
                stringBuilder.append("&")
            }
        } else {
            stringBuilder.append("?")
        }
        val keys = json.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val value = json.get(key)
            stringBuilder.append("$key=${URLEncoder.encode(value.toString(), "UTF-8")}&")
        }
        // With an empty params object, "a" becomes "a?", because trimEnd leaves the "?".
        path + stringBuilder.toString().trimEnd('&')
    } else path

    // On the main thread this returns straight from the function, so the String check and gson
    // parsing at the end do not run.
    val resultStr: String = if (isMainThread()) return withContext(Dispatchers.IO) {
            final.request<T>(null, null, cache, customType)
    } else {
        val builder = onRequestBuild(final, null, null)
        val request = builder.build()
        val client = getHttpClient()
        // Executes the call, cancelling it when the coroutine is cancelled
        val awaitResponse: suspend () -> Response = {
            suspendCancellableCoroutine { continuation ->
                val call = client.newCall(request)
                // Registering before execute lets cancellation cancel the call while execute
                // blocks, so execute throws and the coroutine resumes with that exception.
                continuation.invokeOnCancellation(CallCanceller(call))
                try {
                    continuation.resume(call.execute())
                } catch (e: Throwable) {
                    continuation.resumeWithException(e)
                }
            }
        }
        val response = if (isMainThread()) withContext(Dispatchers.IO) { awaitResponse() } else awaitResponse()
        val body = onTransformResponse(final, request, response)
        if (cache) onCacheHttpApi(final, request, null, body)
        body
    }

    // A String target skips gson, so the raw transformed body is returned unparsed.
    if (T::class.java == String::class.java) return resultStr as T
    // The anonymous TypeToken subclass keeps T's full generic type, such as List<Foo>, which
    // T::class.java alone would lose.
    val type = customType ?: object : TypeToken<T>() {}.type
    return gson.fromJson(resultStr, type)
}
