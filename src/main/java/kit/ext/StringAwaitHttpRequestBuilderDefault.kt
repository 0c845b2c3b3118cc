package kit.ext

import okhttp3.Request

/**
 * Default requestBuildBlock of [String.awaitHttp]: returns the same builder unchanged, so no
 * request settings are added.
 */
internal object StringAwaitHttpRequestBuilderDefault : (Request.Builder) -> Request.Builder {

    override fun invoke(builder: Request.Builder): Request.Builder {
        return builder
    }

}
