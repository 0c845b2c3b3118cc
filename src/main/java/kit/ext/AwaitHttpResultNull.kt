/*
 * A response transformer that returns null for every response and does no conversion.
 */
package kit.ext

import okhttp3.Response

object AwaitHttpResultNull : (Response) -> Void? {
    override fun invoke(it: Response): Nothing? {
        return null
    }
}
