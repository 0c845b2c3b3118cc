/*
 * A stateless singleton, so every caller can share this default builder step.
 */
package kit.ext

import okhttp3.Request

/**
 * 原样返回传入的 Request.Builder
 */
object AwaitHttpRequestBuilderDefault : (Request.Builder) -> Request.Builder {
	override fun invoke(it: Request.Builder) = it
}
