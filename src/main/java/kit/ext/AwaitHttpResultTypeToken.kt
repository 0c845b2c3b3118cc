/*
 * Subclassing TypeToken with Any gives Gson a runtime Type for Any.
 */
package kit.ext

import com.google.gson.reflect.TypeToken

internal class AwaitHttpResultTypeToken : TypeToken<Any>()
