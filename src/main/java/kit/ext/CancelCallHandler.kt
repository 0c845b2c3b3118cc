package kit.ext

import okhttp3.Call

/**
 * A listener when an await http request is cancelled.
 *
 */
internal open class CancelCallHandler(
    private val call: Call
) : (Throwable?) -> Unit {
    /**
     * Cancels the OkHttp call for any cause, including null.
     */
    override fun invoke(cause: Throwable?) {
        call.cancel()
    }
}
