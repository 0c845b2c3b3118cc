/*
 * Reflection helpers that read generic type arguments declared on a class's superclass chain and
 * build ViewBinding instances.
 */
package kit.ext

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * Climbs superclasses until one is declared with type arguments. It returns null when the chain
 * ends without one.
 */
fun Class<*>?.getParameterizedType(): ParameterizedType? {
    if (this == null) {
        return null
    }
    return when (val type = genericSuperclass) {
        is ParameterizedType -> type
        else -> superclass.getParameterizedType()
    }
}

fun Type?.getRealType(): Type? {
    if (this is ParameterizedType) {
        return rawType
    } else {
        return this
    }
}

@Suppress("UNCHECKED_CAST")
fun <T> Type?.getClassType(): Class<T>? {
    return getRealType() as? Class<T>
}

@Suppress("UNCHECKED_CAST")
fun <Type> Class<*>.getActualType(position: Int): Class<Type> {
    // Throws if no generic superclass exists, if the index is out of range, or if that argument is
    // not a plain Class.
    return getParameterizedType()?.actualTypeArguments?.get(position) as Class<Type>
}

@Suppress("UNCHECKED_CAST")
fun <Binding : ViewBinding> Class<Binding>.newInstance(
    inflater: LayoutInflater,
    container: ViewGroup?
): Binding {
    // Calls the binding's static inflate(LayoutInflater, ViewGroup, boolean) with false, so the
    // view is not attached to container.
    return getMethod(
        "inflate",
        LayoutInflater::class.java,
        ViewGroup::class.java,
        Boolean::class.java
    ).invoke(
        null,
        inflater,
        container,
        false
    ) as Binding
}
