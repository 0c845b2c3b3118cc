package kit.ext

import okhttp3.Response

/**
 * Default transformer of [awaitHttp] with a Request.Builder: always yields null, ignoring the
 * response it is given.
 */
internal object AwaitHttpTransformerDefault : (Response) -> Nothing? {

    override fun invoke(it: Response): Nothing? {
        return null
    }

}
