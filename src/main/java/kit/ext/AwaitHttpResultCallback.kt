/*
 * A call hook that does nothing with the OkHttp Call it receives.
 */
package kit.ext

import okhttp3.Call

object AwaitHttpResultCallback : (Call) -> Unit {
    override fun invoke(it: Call) {
    }

}
