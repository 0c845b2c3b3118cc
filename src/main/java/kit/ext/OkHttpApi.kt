/*
 * Sends HTTP requests with OkHttp to a base URL that a subclass supplies, then returns the body as
 * a String or parses it with Gson into the reified type. It can also store results in a database
 * cache and read them back. The get and postJson extensions shape the path or body and hand off to
 * request. request builds the Request through onRequestBuild and getRequestUrl, runs the call,
 * passes the response through onTransformResponse and, when cache is true, through onCacheHttpApi
 * and cacheOrUpdateHttpApi. findCache reads rows back through findFirstHttpApiCache, so writes and
 * reads rely on createCacheHttpUrlId giving the same id for the same path, params and user. Each
 * public entry point moves its work to Dispatchers.IO when called on the main thread.
 */
package kit.ext

import androidx.annotation.WorkerThread
import com.google.gson.reflect.TypeToken
import java.lang.reflect.ParameterizedType
import java.net.URLEncoder
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * okHttp请求处理类
 * 便捷的okHttp请求数据处理
 * 支持数据缓存(缓存在internalDb)
 */
abstract class OkHttpApi{

    /**
     * 請求客戶端
     */
    @WorkerThread
    open suspend fun getHttpClient():OkHttpClient = okHttpClient

    /**
     * 請求的基礎鏈接
     */
    @WorkerThread
    abstract suspend fun getBaseUrl():String

    /**
     * 根据不同的接口地址或参数创建保存到数据库的id
     */
    @WorkerThread
    open suspend fun createCacheHttpUrlId(path:String,params:Any?):String{
        // The id joins the base URL, path, params JSON and user id before hashing with md5(). A
        // null params or user id is appended as the text "null", so base "B" with path "p" and
        // both null hashes "Bpnullnull", and different users get separate cache rows.
        return (getBaseUrl()+path+params?.toJson()+getUserId()).md5()
    }

    //用户id
    open suspend fun getUserId():Any? = null

    /**
     * 构建表存储的时候
     */
    @WorkerThread
    open suspend fun cacheOrUpdateHttpApi(table:OkHttpCacheTable){
        val dao = internalDb.httpCacheDao
        // The existing row is looked up by the table's own primary key, so repeating a request
        // with the same id updates that row instead of adding another.
        val httpCacheTable = dao.queryFirst(
            simpleSqlQuery(table.primaryKeyName, arrayOf(table.primaryKeyValue),
            tableName = table.tableName)
        )
        table.updateTime = System.currentTimeMillis()
        // On update the stored createTime is carried over and only updateTime changes; on insert
        // both get the same timestamp.
        if (httpCacheTable != null){
            table.createTime = httpCacheTable.createTime
            dao.update(table)
        }else{
            table.createTime = table.updateTime
            dao.insert(table)
        }
    }

    /**
     * 找到缓存的数据动作
     */
    @WorkerThread
    open suspend fun findFirstHttpApiCache(path: String,params: Any?=null):OkHttpCacheTable?{
        // This table is built only to get the primary key name, value and table name for the
        // query, using the same id function as the write path.
        val temp = OkHttpCacheTable(createCacheHttpUrlId(path,params),path)
        return internalDb.httpCacheDao.queryFirst(
            simpleSqlQuery(temp.primaryKeyName, arrayOf(temp.primaryKeyValue),
            tableName = temp.tableName)
        )
    }

    /**
     * 找到缓存的数据并解析为[T]，缓存由请求时设置[cache]为true写入
     */
    @WorkerThread
    suspend inline fun <reified T> String.findCache(params:Any?=null,customType: ParameterizedType? = null):T?{
        // Returns null both when no row exists and when the stored content is null.
        val content = findFirstHttpApiCache(this, params)?.content?:return null
        // A String target gets the raw stored text without going through Gson.
        if (T::class.java == String::class.java){
            return content as T
        }
        // A supplied customType replaces the type captured from the reified T.
        val type = customType?:object :TypeToken<T>(){}.type
        return gson.fromJson(content, type)
    }

    /**
     * 请求动作转变结果为String
     */
    @WorkerThread
    open suspend fun onTransformResponse(path: String,request: Request,response:Response):String{
        // A non-null error closes the response and aborts the request before the body is read. The
        // message gets the code appended, as in "msg(404)".
        val error = checkHttpResponseCode(response.code)
        error?.run {
            response.close()
            throw CompatHttpException(errorCode,"${message}($errorCode)")
        }
        // The whole body is read into a String; body!! throws if the response has no body.
        return response.body!!.string()
    }

    /**
     * 拿到访问结果缓存到数据库里面，出错时只打印异常
     */
    @WorkerThread
    open suspend fun onCacheHttpApi(path: String,request: Request,params: Any?,resultStr:String){
        // Any failure while building or saving the row is only printed, so the request still
        // returns its result when caching fails.
        try {
            val table = OkHttpCacheTable(
                createCacheHttpUrlId(path,params),
                path,
                heads = request.headers.toMultimap().toJson(),
                params = params?.toJson(),
                method = request.method,
                content = resultStr
            )
            cacheOrUpdateHttpApi(table)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * 拼接请求地址
     */
    @WorkerThread
    open suspend fun getRequestUrl(baseUrl:String,path: String):String{
        // Slashes are trimmed at the join so exactly one separates the parts: base "B/" with path
        // "/p" gives "B/p".
        return baseUrl.trimEnd('/') + "/" + path.trimStart('/')
    }

    /**
     * 构建request
     */
    @WorkerThread
    open suspend fun onRequestBuild(path: String,params: Any?,requestBody: RequestBody?):Request.Builder{
        return Request.Builder()
            .url(getRequestUrl(getBaseUrl(),path))
            .apply {
                // With no body the builder keeps OkHttp's default GET; a body switches the request
                // to POST.
                requestBody?.let { post(requestBody) }
            }
    }

    /**
     * 浏览器请求
     * [customType] [T] class 类型问题 Java 使用 [object : TypeReference] 即可转换
     */
    suspend inline fun <reified T> String.request(params: Any? = null,requestBody: RequestBody? = null,cache:Boolean = false,customType: ParameterizedType? = null):T{
        val path = this
        val action: suspend () -> T = {
            val request = onRequestBuild(path, params, requestBody).build()
            val client = getHttpClient()
            val awaitResponse: suspend () -> Response = {
                suspendCancellableCoroutine { continuation ->
                    val call = client.newCall(request)
                    // Cancelling the coroutine also cancels the OkHttp call.
                    continuation.invokeOnCancellation { call.cancel() }
                    try {
                        // execute blocks the current thread, then resumes with the response or
                        // passes any failure, such as an IO error, on to the caller.
                        continuation.resume(call.execute())
                    } catch (e: Throwable) {
                        continuation.resumeWithException(e)
                    }
                }
            }
            // 主线程时切换到IO线程执行
            val response = if (isMainThread()) withContext(Dispatchers.IO) { awaitResponse() } else awaitResponse()
            val resultStr = onTransformResponse(path,request,response)
            if (cache){
                // Caching runs only after onTransformResponse returned without throwing, so
                // rejected responses are never stored.
                onCacheHttpApi(path,request,params,resultStr)
            }
            if (T::class.java == String::class.java){
                resultStr as T
            } else {
                val type = customType?:object :TypeToken<T>(){}.type
                gson.fromJson<T>(resultStr, type)
            }
        }
        // 主线程时切换到IO线程执行
        return if (isMainThread()) withContext(Dispatchers.IO) { action() } else action()
    }

    /**
     * 浏览器请求
     * [customType] [T] class 类型问题 Java 使用 [object : TypeReference] 即可转换
     * [cache]是否缓存，设置为[true]将会以[createCacheHttpUrlId]为id和[path][params]内容缓存到数据库，
     * 缓存下次可以使用[findCache]来获取
     */
     suspend inline fun <reified T> String.get(params:Any?=null,cache:Boolean = false,customType: ParameterizedType? = null):T{
        val path = this
        // Params are folded into the query string and request receives null params, so a GET's
        // cache id comes from the full path with its query. Reading it back with findCache needs
        // that same path and no params.
        val action: suspend () -> T = {
            var newPath = path
            if (params != null){
                // Each top-level key of the params JSON becomes key=value, with values URL-encoded.
                // For example, {"a":1} on "list" gives "list?a=1", and on "list?x=1" gives
                // "list?x=1&a=1".
                val jsonObject = JSONObject(params.toJson())
                val queryBuilder = StringBuilder()
                if (newPath.contains("?")){
                    // No separator is added when the path already ends in "?" or "&", as in
                    // "list?x=1&".
                    if (!newPath.endsWith("?") && !newPath.endsWith("&")){
                        queryBuilder.append("&")
                    }
                }else{
                    queryBuilder.append("?")
                }
                val keys = jsonObject.keys()
                while (keys.hasNext()){
                    val key = keys.next()
                    // Keys are not encoded. Nested objects or arrays are written as their JSON
                    // text and then encoded.
                    queryBuilder.append("${key}=${URLEncoder.encode(jsonObject[key].toString(), "UTF-8")}&")
                }
                // The trailing "&" is removed; params that serialize to "{}" on "list" give
                // "list?".
                newPath += queryBuilder.toString().trimEnd('&')
            }
            newPath.request<T>(null,null,cache,customType)
        }
        // 主线程时切换到IO线程执行
        return if (isMainThread()) withContext(Dispatchers.IO) { action() } else action()
    }

    /**
     * 浏览器请求
     * [customType] [T] class 类型问题 Java 使用 [object : TypeReference] 即可转换
     * [cache]是否缓存，设置为[true]将会以[createCacheHttpUrlId]为id和[path][params]内容缓存到数据库，
     * 缓存下次可以使用[findCache]来获取
     */
     suspend inline fun <reified T> String.postJson(params: Any? = null,cache:Boolean = false,customType: ParameterizedType?=null):T{
        val path = this
        // Null params are sent as the body "{}", while the original params still go to request so
        // they count toward the cache id.
        val action: suspend () -> T = {
            val jsonParams = params?.toJson()?:"{}"
            path.request<T>(params,jsonParams.toRequestBody("application/json".toMediaTypeOrNull()),cache,customType)
        }
        // 主线程时切换到IO线程执行
        return if (isMainThread()) withContext(Dispatchers.IO) { action() } else action()
    }
}
