/*
 * Subclasses Gson's TypeToken so it captures Any as its type argument, read from the generic
 * superclass.
 */
package kit.ext

import com.google.gson.reflect.TypeToken

class FindCacheTypeToken : TypeToken<Any>() {
}
