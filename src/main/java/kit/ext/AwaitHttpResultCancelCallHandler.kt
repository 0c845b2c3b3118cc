/*
 * Cancels the wrapped OkHttp call when its coroutine is cancelled, through CancelCallHandler.
 */
package kit.ext

import okhttp3.Call

private class AwaitHttpResultCancelCallHandler(call: Call) : CancelCallHandler(call)
