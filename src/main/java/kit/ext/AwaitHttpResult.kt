/*
 * Runs an OkHttp request as a cancellable suspend call and maps the Response to the caller's type
 * T. The blocking execute is moved to Dispatchers.IO only when called on the main thread. A
 * non-null transformer result is returned first; otherwise T selects Response, ResponseBody,
 * String or Gson-parsed JSON.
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

/**
 * 同步转异步请求数据
 * @param client 执行请求的客户端
 * @param customType 服务器返回结果是泛型时的指定实体类型
 * @param transformer 代替默认的返回处理逻辑
 */
internal suspend inline fun <reified T> Request.awaitHttpResult(
	client: OkHttpClient,
	noinline callBlock: (Call) -> Unit,
	customType: ParameterizedType?,
	noinline transformer: (Response) -> Any?,
): T {
	val request = this
	val response = if (isMainThread()) {
		withContext(Dispatchers.IO) {
			suspendCancellableCoroutine<Response> { continuation ->
				val call = client.newCall(request).also(callBlock)
				// Cancelling the coroutine cancels the call, so the blocking execute stops
				// waiting.
				continuation.invokeOnCancellation { call.cancel() }
				// runCatching turns an exception from execute into a failed resume, which is
				// rethrown here.
				continuation.resumeWith(runCatching { call.execute() })
			}
		}
	} else {
		suspendCancellableCoroutine<Response> { continuation ->
			val call = client.newCall(request).also(callBlock)
			continuation.invokeOnCancellation { call.cancel() }
			continuation.resumeWith(runCatching { call.execute() })
		}
	}
	var result: Any? = transformer(response)
	if (result != null) {
		return result as T
	}
	// 如果是空的, 看下是否是异常
	val error = checkHttpResponseCode(response.code)
	if (error != null) {
		// The response is not returned on this path, so its resources are released before
		// throwing.
		response.close()
		throw CompatHttpException(error.errorCode, "${error.message}(${error.errorCode})")
	}
	if (T::class.java == Response::class.java) {
		return response as T
	}
	if (T::class.java == okhttp3.ResponseBody::class.java) {
		return response.body as T
	}
	if (T::class.java == String::class.java) {
		return response.body!!.string() as T
	}
	response.body?.string().let { result ->
		if (result.isNullOrBlank()) {
			// An empty or blank body is a failure reported with the HTTP status code and message.
			throw CompatHttpException(response.code, response.message)
		} else {
			if (T::class.java == String::class.java) {
				return@awaitHttpResult result as T
			}
			// 处理json结果
			val type = customType ?: object : TypeToken<T>() {}.type
			return gson.fromJson<T>(result, type)
		}
	}
}
