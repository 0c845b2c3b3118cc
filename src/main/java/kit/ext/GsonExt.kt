/*
 * Wraps one shared, lazily created Gson in extensions that turn objects into JSON and back,
 * passing strings through untouched and building parameterized types for generic targets.
 */
package kit.ext

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

val gson by lazy { Gson() }

fun Any.toJson(): String {
    if (this is String) return this
    return gson.toJson(this)
}

inline fun <reified T> String.fromJson(customType: ParameterizedType? = null): T {
    if (T::class.java == String::class.java) return this as T
    // The anonymous TypeToken subclass keeps T's full generic type, such as List<Foo>, which
    // T::class.java alone would lose.
    val type = customType ?: object : TypeToken<T>() {}.type
    return gson.fromJson(this, type) as T
}

inline fun <reified T> String.fromJson(type: Type): T {
    if (T::class.java == String::class.java) return this as T
    // Builds T<type>, so with T as List and type Foo this parses the string as List<Foo>.
    return gson.fromJson(this, createJsonType<T> { arrayOf(type) }) as T
}

inline fun <reified T> createJsonType(
    crossinline ownerType: () -> Type? = { null },
    crossinline actualTypeArguments: () -> Array<Type>,
): ParameterizedType = object : ParameterizedType {
    override fun getActualTypeArguments(): Array<Type> =
        actualTypeArguments()

    override fun getRawType(): Type = T::class.java

    override fun getOwnerType(): Type? = ownerType()
}
