package kit.ext

import com.google.gson.reflect.TypeToken
import java.lang.reflect.ParameterizedType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.RequestBody

/**
 * Builds and sends the request, optionally caches the response text and parses it as [T]
 * (returned as is when [T] is [String]).
 */
suspend inline fun <reified T> OkHttpApi.postJsonRequest(
    thisRequest: String,
    params: Any? = null,
    requestBody: RequestBody,
    cache: Boolean,
    customType: ParameterizedType? = null
): T {
    val request = onRequestBuild(thisRequest, params, requestBody).build()
    val client = getHttpClient()
    // The call blocks, so on the main thread it moves to the IO dispatcher; elsewhere it blocks
    // the current thread.
    val response = if (isMainThread()) withContext(Dispatchers.IO) { request.awaitHttpResponse(client) } else request.awaitHttpResponse(client)
    val resultStr = onTransformResponse(thisRequest, request, response)
    if (cache) onCacheHttpApi(thisRequest, request, params, resultStr)
    // A non-null customType overrides the type built from T when parsing.
    return if (T::class.java == String::class.java) resultStr as T else gson.fromJson(resultStr, customType ?: object : TypeToken<T>() {}.type)
}
