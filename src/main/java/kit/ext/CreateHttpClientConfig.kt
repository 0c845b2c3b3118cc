/*
 * A client builder hook that applies no settings to the OkHttp builder.
 */
package kit.ext

import okhttp3.OkHttpClient

object CreateHttpClientConfig : (OkHttpClient.Builder) -> Unit {
    override fun invoke(it: OkHttpClient.Builder) {
    }
}
