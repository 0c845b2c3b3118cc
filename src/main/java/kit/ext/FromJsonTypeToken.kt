/*
 * A named TypeToken subclass whose captured type is Any, which Gson sees as Object.
 */
package kit.ext

import com.google.gson.reflect.TypeToken

class FromJsonTypeToken : TypeToken<Any>()
