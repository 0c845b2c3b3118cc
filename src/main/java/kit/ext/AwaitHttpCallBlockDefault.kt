/*
 * A no-op callback that accepts an OkHttp Call and leaves it untouched.
 */
package kit.ext

import okhttp3.Call

object AwaitHttpCallBlockDefault : (Call) -> Unit {
	override fun invoke(it: Call) {
	}
}
