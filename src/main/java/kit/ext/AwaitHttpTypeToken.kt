/*
 * Subclasses Gson's TypeToken with Any, so its type reports Any at runtime.
 */
package kit.ext

import com.google.gson.reflect.TypeToken

private class AwaitHttpTypeToken : TypeToken<Any>()
