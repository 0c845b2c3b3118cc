/*
 * Cancels the wrapped OkHttp call when an await response coroutine is cancelled.
 */
package kit.ext

import okhttp3.Call

internal class AwaitHttpCancelCallHandler(call: Call) : CancelCallHandler(call)
