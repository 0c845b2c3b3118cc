package kit.ext

import okhttp3.Call

/**
 * Does nothing with the call, for callers that need a Call callback.
 */
internal object AwaitHttp7 : (Call) -> Unit {

    override fun invoke(it: Call) {}

}
