package kit.ext

import okhttp3.Call

/**
 * Default callBlock of [String.awaitHttp]: does nothing with the call.
 */
internal object StringAwaitHttpCallBlockDefault : (Call) -> Unit {

    override fun invoke(call: Call) {}

}
