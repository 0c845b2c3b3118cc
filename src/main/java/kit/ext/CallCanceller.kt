/*
 * Cancellation handler that cancels its OkHttp call, ignoring the cause passed in.
 */
package kit.ext

import okhttp3.Call

@PublishedApi
internal class CallCanceller(private val call: Call) : (Throwable?) -> Unit {
    override fun invoke(e: Throwable?) {
        call.cancel()
    }
}
