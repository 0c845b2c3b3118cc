/*
 * Small generic helpers: a safe cast, an SDK check for keyboard animation support, conditional
 * transforms that return either the lambda's result or the receiver unchanged, and iteration over
 * a copy.
 */
package kit.ext

import android.os.Build
import androidx.annotation.ChecksSdkIntAtLeast

inline fun <reified Obj> Any?.asOrNull(): Obj? {
    // A failed cast yields null instead of throwing.
    return this as? Obj?
}

@get:ChecksSdkIntAtLeast(api = Build.VERSION_CODES.R)
val supportImeAnim: Boolean get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R

inline fun <T> T.ifTrue(condition: (T) -> Boolean, black: (T) -> T): T {
    if (condition(this)) {
        return black(this)
    } else {
        return this
    }
}

inline fun <T> T.ifFalse(condition: (T) -> Boolean, black: (T) -> T): T {
    if (!condition(this)) {
        return black(this)
    } else {
        return this
    }
}

inline fun <T> Iterable<T>.safeForEach(action: (T) -> Unit) {
    // Iterating over a fresh list lets the action change the source collection without breaking
    // the loop.
    this.toList().forEach(action)
}
