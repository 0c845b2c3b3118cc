package kit.ext

import okhttp3.Response

/**
 * Default transformer of [String.awaitHttp]: always yields null, ignoring the response it is
 * given.
 */
internal object StringAwaitHttpTransformerDefault : (Response) -> Nothing? {

    override fun invoke(response: Response): Nothing? {
        return null
    }

}
