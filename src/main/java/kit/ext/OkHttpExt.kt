/*
 * Builds OkHttp clients that share fixed timeouts, with the TLS variant using the platform's
 * default X.509 trust manager, and wraps calls in suspending helpers that turn the response into a
 * typed value. The two awaitHttp variants build a GET or POST request and pass it to
 * awaitHttpResult. awaitHttpResult gets the response from awaitHttpResponse and hands it to
 * fromJson. fromJson tries the caller's transformer first, then the status check from
 * checkHttpResponseCode, then picks an output by the class of T. The shared okHttpClient is the
 * default client for every helper.
 */
package kit.ext

import androidx.annotation.WorkerThread
import com.google.gson.reflect.TypeToken
import java.lang.reflect.ParameterizedType
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.time.Duration
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor

/**
 * Top-level value, created once on first use, so the log file name comes from the version name at
 * that moment.
 */
val okHttpClient = createCertHttpClient {
    it.addInterceptor(createHttpLogging())
}

// Logs requests and responses at BODY level into the given log file
fun createHttpLogging(
    fileName: String = "http_${app.versionName}.log"
): HttpLoggingInterceptor {
    val logging = HttpLoggingInterceptor {
        it.log(msg = it, tag = "Http", fileName = fileName)
    }
    // BODY level records headers and full request and response bodies.
    logging.level = HttpLoggingInterceptor.Level.BODY
    return logging
}

inline fun createHttpClient(builder: (OkHttpClient.Builder) -> Unit = {}): OkHttpClient {
    val httpClientBuilder = OkHttpClient.Builder().connectTimeout(Duration.ofMinutes(2))
        .readTimeout(Duration.ofMinutes(2)).writeTimeout(Duration.ofMinutes(3))
        .callTimeout(Duration.ofMinutes(2))
    // The caller's block runs after the defaults are set, so it can override the timeouts before
    // build.
    builder(httpClientBuilder)
    return httpClientBuilder.build()
}

fun createCertHttpClient(builder: (OkHttpClient.Builder) -> Unit = {}): OkHttpClient {
    val httpClientBuilder = OkHttpClient.Builder().connectTimeout(Duration.ofMinutes(2))
        .readTimeout(Duration.ofMinutes(2)).writeTimeout(Duration.ofMinutes(3))
        .callTimeout(Duration.ofMinutes(2))
    val trustManager = x509TrustManager()
    val sslContext = SSLContext.getInstance("TLS")
    // Passing null key managers means no client certificate is offered. The same trust manager
    // object is handed to OkHttp together with this context's socket factory.
    sslContext.init(null, arrayOf(trustManager), SecureRandom())
    val sslSocketFactory = sslContext.socketFactory
    builder(httpClientBuilder.sslSocketFactory(sslSocketFactory, trustManager))
    return httpClientBuilder.build()
}

private fun x509TrustManager(): X509TrustManager {
    val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
    // A null KeyStore makes the factory use the platform's default trust store. first() throws if
    // no X509TrustManager is present.
    factory.init(null as KeyStore?)
    return factory.trustManagers.filterIsInstance<X509TrustManager>().first()
}

suspend inline fun Request.awaitHttpResponse(
    client: OkHttpClient = okHttpClient,
    noinline callBlock: Call.() -> Unit = {}
): Response {
    // When isMainThread() is true, the blocking execute is moved to the IO dispatcher. Otherwise
    // it blocks the calling thread.
    return if (isMainThread()) {
        withContext(Dispatchers.IO) {
            suspendCancellableCoroutine { continuation ->
                val call = client.newCall(this@awaitHttpResponse).apply(callBlock)
                // Cancelling the coroutine cancels the call, which aborts the blocking execute
                // below.
                continuation.invokeOnCancellation { call.cancel() }
                try {
                    // The Response is returned open, and whoever consumes it must close it or read
                    // its body to the end.
                    continuation.resume(call.execute())
                } catch (e: Throwable) {
                    continuation.resumeWithException(e)
                }
            }
        }
    } else {
        suspendCancellableCoroutine { continuation ->
            val call = client.newCall(this).apply(callBlock)
            continuation.invokeOnCancellation { call.cancel() }
            try {
                continuation.resume(call.execute())
            } catch (e: Throwable) {
                continuation.resumeWithException(e)
            }
        }
    }
}

/**
 * default type is T, if you want to use other type, please set customType
 */
suspend inline fun <reified T> Request.awaitHttpResult(
    client: OkHttpClient = okHttpClient,
    customType: ParameterizedType? = null,
    noinline callBlock: Call.() -> Unit = {},
    noinline transformer: Response.() -> T? = { null },
): T {
    // fromJson reads the body, which is blocking I/O, so it is kept off the main thread in the
    // same way.
    return if (isMainThread()) {
        withContext(Dispatchers.IO) {
            awaitHttpResponse(client, callBlock).fromJson(customType, transformer)
        }
    } else {
        awaitHttpResponse(client, callBlock).fromJson(customType, transformer)
    }
}

/**
 * Example with no transformer: a 404 makes checkHttpResponseCode return an exception, so the
 * response is closed and CompatHttpException(404, message + "(404)") is thrown. A 201 passes the
 * check, and for T = String the body text is returned.
 */
@WorkerThread
inline fun <reified T> Response.fromJson(
    customType: ParameterizedType? = null,
    crossinline transformer: Response.() -> T? = { null }
): T {
    // A non-null transformer result is returned as is, before any status check, so it also decides
    // what counts as success for non-2xx responses.
    return transformer()
        ?: checkHttpResponseCode(code)?.let {
            // The caller never receives this response, so it is closed here before throwing.
            close()
            throw CompatHttpException(it.errorCode, it.message + "(${it.errorCode})")
        }
        ?: when (T::class.java) {
            // The Response is returned unread and still open, so the caller owns closing it.
            Response::class.java -> this as T
            ResponseBody::class.java -> this.body as T
            // string() reads the whole body and closes it. A null body throws
            // NullPointerException.
            String::class.java -> this.body!!.string() as T
            else -> {
                val bodyStr = this.body?.string()
                // Example: a 204 with an empty body passes the status check but ends here as
                // CompatHttpException(204, message).
                if (bodyStr.isNullOrBlank()) {
                    throw CompatHttpException(this.code, this.message)
                } else {
                    // customType wins when given. Otherwise, because T is reified, the TypeToken
                    // keeps its type arguments, such as List<Item>.
                    gson.fromJson(
                        bodyStr,
                        customType ?: object : TypeToken<T>() {}.type
                    )
                }
            }
        }
}

/**
 * default type is T, if you want to use other type, please set customType
 */
suspend inline fun <reified T> awaitHttp(
    build: Request.Builder,
    requestBody: RequestBody? = null,
    client: OkHttpClient = okHttpClient,
    customType: ParameterizedType? = null,
    noinline callBlock: Call.() -> Unit = {},
    noinline requestBuildBlock: Request.Builder.() -> Request.Builder = { this },
    noinline transformer: Response.() -> T? = { null }
): T {
    // A body selects POST, and no body selects GET. requestBuildBlock runs afterwards, so it can
    // still change the method or headers.
    if (requestBody != null) {
        build.post(requestBody)
    } else {
        build.get()
    }
    // The block's return value is ignored, so it only has effect by changing the builder it
    // receives.
    requestBuildBlock(build)
    return build.build().awaitHttpResult(client, customType, callBlock, transformer)
}

suspend inline fun <reified T> String.awaitHttp(
    requestBody: RequestBody? = null,
    client: OkHttpClient = okHttpClient,
    customType: ParameterizedType? = null,
    noinline callBlock: Call.() -> Unit = {},
    noinline requestBuildBlock: Request.Builder.() -> Request.Builder = { this },
    noinline transformer: Response.() -> T? = { null }
): T {
    // The receiver string is the URL, and OkHttp rejects a malformed one with
    // IllegalArgumentException.
    val builder = Request.Builder().url(this)
    val result = if (requestBody != null) {
        builder.post(requestBody)
    } else {
        builder.get()
    }
    requestBuildBlock(result)
    return result.build().awaitHttpResult(client, customType, callBlock, transformer)
}

/**
 * Returns null for success and an exception for failure. Explicit codes are checked before the 2xx
 * range, so 202 yields an exception while 204 falls to the range and yields null. Any 3xx or
 * unlisted code gets the generic message.
 */
fun checkHttpResponseCode(code: Int): CompatHttpException? {
    return when (code) {
        200 -> null// OK
        202 -> CompatHttpException(code, "服务器已经接收请求，但尚未处理")
        400 -> CompatHttpException(code, "服务器不理解请求的语法")
        401 -> CompatHttpException(code, "请求身份验证")
        403 -> CompatHttpException(code, "服务器拒绝了请求")
        404 -> CompatHttpException(code, "服务器找不到请求网页")
        405 -> CompatHttpException(code, "服务器禁用了请求指定的方法")
        408 -> CompatHttpException(code, "服务器等候请求，发生了超时")
        500 -> CompatHttpException(code, "服务器遇到错误，无法去完成请求")
        501 -> CompatHttpException(code, "服务器无法识别请求方法")
        502 -> CompatHttpException(code, "服务器作为网关或代理，从上游服务器收到无效的响应")
        503 -> CompatHttpException(code, "服务器正在升级")
        504 -> CompatHttpException(code, "服务器作为网关或代理，没能及时从上游服务器收到请求")
        505 -> CompatHttpException(code, "服务器不支持请求所用的http版本协议")
        in 200..299 -> null
        else -> CompatHttpException(code, "未知错误")
    }
}
