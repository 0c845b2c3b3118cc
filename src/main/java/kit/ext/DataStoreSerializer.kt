/*
 * Serializes protobuf messages for DataStore through reflection: the default instance is resolved
 * once, parseFrom and writeTo on each call.
 */
package kit.ext

import androidx.datastore.core.Serializer
import java.io.InputStream
import java.io.OutputStream

/**
 * [T] 必须为 protobuf 生成的消息类型，需提供 getDefaultInstance、parseFrom 与 writeTo 方法
 */
open class DataStoreSerializer<T>(private val tClass: Class<T>) : Serializer<T> {

    /**
     * Throws at construction if getDefaultInstance is missing.
     */
    private val instance =
        tClass.getMethod("getDefaultInstance").invoke(null) as T

    override val defaultValue: T
        get() = instance

    override suspend fun readFrom(input: InputStream): T {
        val method = tClass.getMethod("parseFrom", InputStream::class.java)
        return method.invoke(null, input) as T
    }

    override suspend fun writeTo(t: T, output: OutputStream) {
        val method = tClass.getMethod("writeTo", OutputStream::class.java)
        method.invoke(t, output)
    }
}
