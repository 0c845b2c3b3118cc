package kit.ext

import okhttp3.Request

/**
 * Returns the same builder unchanged, so no request settings are added.
 */
internal object AwaitHttp8 : (Request.Builder) -> Request.Builder {

    override fun invoke(it: Request.Builder): Request.Builder {
        return it
    }

}
