package kit

import kit.ext.CompatHttpException
import kit.ext.OkHttpApi
import kit.ext.awaitHttp
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HttpTest {

    private val server = MockWebServer()

    @Before
    fun setUp() {
        KitInit().create(RuntimeEnvironment.getApplication())
        server.start()
    }

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun awaitHttpGetsPostsAndTurns404IntoCompatHttpException() = runBlocking {
        server.enqueue(MockResponse().setBody("""{"a":1}"""))
        assertEquals(mapOf("a" to 1.0), server.url("/x").toString().awaitHttp<Map<String, Double>>())
        assertEquals("GET", server.takeRequest().method)

        server.enqueue(MockResponse().setBody("""{"ok":true}"""))
        val body = """{"q":2}""".toRequestBody("application/json".toMediaType())
        assertEquals(mapOf("ok" to true), awaitHttp<Map<String, Boolean>>(Request.Builder().url(server.url("/p")), body))
        val post = server.takeRequest()
        assertEquals("POST", post.method)
        assertEquals("""{"q":2}""", post.body.readUtf8())

        server.enqueue(MockResponse().setResponseCode(404))
        try {
            server.url("/missing").toString().awaitHttp<String>()
            fail()
        } catch (e: CompatHttpException) {
            assertEquals(404, e.errorCode)
            assertEquals("服务器找不到请求网页(404)", e.message)
        }
    }

    @Test
    fun okHttpApiMapsGetAndPostAndCachesTheBody() = runBlocking {
        val api = object : OkHttpApi() {
            override suspend fun getBaseUrl() = server.url("/api/").toString()
        }
        with(api) {
            server.enqueue(MockResponse().setBody("""{"name":"n"}"""))
            assertEquals(mapOf("name" to "n"), "user".get<Map<String, String>>(mapOf("id" to 1), cache = true))
            assertEquals("/api/user?id=1", server.takeRequest().path)
            assertEquals("""{"name":"n"}""", "user?id=1".findCache<String>())

            server.enqueue(MockResponse().setBody("""[1,2]"""))
            assertEquals(listOf(1, 2), "list".postJson<List<Int>>(mapOf("page" to 2)))
            val post = server.takeRequest()
            assertEquals("POST", post.method)
            assertEquals("""{"page":2}""", post.body.readUtf8())

            server.enqueue(MockResponse().setResponseCode(404))
            try {
                "gone".get<String>()
                fail()
            } catch (e: CompatHttpException) {
                assertEquals(404, e.errorCode)
            }
        }
    }
}
