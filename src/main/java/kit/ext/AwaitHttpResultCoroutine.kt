/*
 * Performs an HTTP request and turns the response into a result by trying a transformer first,
 * then a status-code check, then Gson parsing of the body. The blocking request runs on the IO
 * dispatcher when started from the main thread.
 */
package kit.ext

import java.lang.reflect.ParameterizedType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Coroutine Runnable extract for an await http for business model request.
 * Note: By default, this is a HTTP request that is convert to a local business model using Gson.fromJson().
 *
 */
private class AwaitHttpResultCoroutine(
    private val request: Request,
    private val client: OkHttpClient,
    private val callBlock: Call.() -> Unit,
    private val customType: ParameterizedType?,
    private val transformer: (Response) -> Any?
) {
    suspend operator fun invoke(): Any? {
        val response: Response = if (isMainThread()) {
            withContext(Dispatchers.IO) {
                AwaitHttpResponseCoroutine(client = client, request = request, callBlock = callBlock).invoke()
            }
        } else {
            AwaitHttpResponseCoroutine(client = client, request = request, callBlock = callBlock).invoke()
        }

        val result = transformer.invoke(response)
        // A non-null transformer result is returned as-is, skipping the status check and the body
        // parsing.
        if (result != null) {
            return result
        }

        checkHttpResponseCode(response.code)?.let {
            response.close()
            // The message gets the code appended in parentheses, so message "Bad" with code 500
            // becomes "Bad(500)".
            throw CompatHttpException(it.errorCode, it.message + "(" + it.errorCode + ")")
        }

        val str = response.body?.string()
        // A missing or whitespace-only body fails with the HTTP status code and message.
        if (str.isNullOrBlank()) {
            throw CompatHttpException(response.code, response.message)
        }
        // Without customType, Gson parses into the generic Any type from AwaitHttpResultTypeToken.
        return gson.fromJson<Any>(str, customType ?: AwaitHttpResultTypeToken().type)
    }
}
