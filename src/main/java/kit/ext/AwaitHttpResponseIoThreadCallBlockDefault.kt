/*
 * Supplies a default block that leaves the call unchanged before execution.
 */
package kit.ext

import okhttp3.Call

internal object AwaitHttpResponseIoThreadCallBlockDefault : (Call) -> Unit {

    override fun invoke(it: Call) {}

}
