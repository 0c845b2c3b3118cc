package kit.ext

import okhttp3.Response

/**
 * Always yields null, ignoring the response it is given.
 */
internal object AwaitHttp9 : (Response) -> Nothing? {

    override fun invoke(it: Response): Nothing? {
        return null
    }

}
