/*
 * Robolectric tests that drive the kit's HTTP helpers against a local MockWebServer. Each test
 * queues canned responses, calls awaitHttp, an OkHttpApi subclass or awaitHttpResultWithIoThread,
 * and then reads back what the server received through takeRequest. setUp must run KitInit and
 * start the server before any call, and tearDown shuts the server down. Error statuses are
 * expected to surface as CompatHttpException with the status in errorCode. The last test sends
 * Glide image loads through the same server and checks that they arrive through OkHttp.
 */
package kit

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.HttpException
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import kit.ext.CompatHttpException
import kit.ext.OkHttpApi
import kit.ext.awaitHttp
import kit.ext.awaitHttpResultWithIoThread
import kit.ext.createHttpClient
import kit.ext.getWithIoThread
import kit.player.idleUntil
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HttpTest {

    /**
     * JUnit builds a new instance for every test, so each test gets its own server with an empty
     * response queue.
     */
    private val server = MockWebServer()

    @Before
    fun setUp() {
        // Initialises the kit against the Robolectric application before any helper in the test is
        // called.
        KitInit().create(RuntimeEnvironment.getApplication())
        server.start()
    }

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun awaitHttpGetsPostsAndTurns404IntoCompatHttpException() = runBlocking {
        server.enqueue(MockResponse().setBody("""{"a":1}"""))
        // The expected value is 1.0, not 1, because in a map comparison an Int 1 does not equal a
        // Double 1.0.
        assertEquals(mapOf("a" to 1.0), server.url("/x").toString().awaitHttp<Map<String, Double>>())
        // takeRequest hands back recorded requests in arrival order, so this is the call just
        // made.
        assertEquals("GET", server.takeRequest().method)

        server.enqueue(MockResponse().setBody("""{"ok":true}"""))
        val body = """{"q":2}""".toRequestBody("application/json".toMediaType())
        // Giving awaitHttp a request body turns the call into a POST, which the next lines confirm
        // along with the exact bytes sent.
        assertEquals(mapOf("ok" to true), awaitHttp<Map<String, Boolean>>(Request.Builder().url(server.url("/p")), body))
        val post = server.takeRequest()
        assertEquals("POST", post.method)
        assertEquals("""{"q":2}""", post.body.readUtf8())
        // A 201 is still parsed as a normal body, so success is not limited to 200.
        server.enqueue(MockResponse().setResponseCode(201).setBody("""{"id":7}"""))
        assertEquals(mapOf("id" to 7.0), awaitHttp<Map<String, Double>>(Request.Builder().url(server.url("/p")), body))

        // A 404 with no body must throw; fail() catches the case where awaitHttp returns instead.
        server.enqueue(MockResponse().setResponseCode(404))
        try {
            server.url("/missing").toString().awaitHttp<String>()
            fail()
        } catch (e: CompatHttpException) {
            assertEquals(404, e.errorCode)
            // The message pairs a fixed text for the status with the code in parentheses.
            assertEquals("服务器找不到请求网页(404)", e.message)
        }
    }

    @Test
    fun okHttpApiMapsGetAndPostAndCachesTheBody() = runBlocking {
        // Only getBaseUrl is overridden, so relative names such as "user" resolve under /api/.
        val api = object : OkHttpApi() {
            override suspend fun getBaseUrl() = server.url("/api/").toString()
        }
        // get, postJson and findCache are String extensions that only exist inside OkHttpApi,
        // hence with(api).
        with(api) {
            server.enqueue(MockResponse().setBody("""{"name":"n"}"""))
            // The params map becomes the query string, and cache = true stores the raw response
            // body.
            assertEquals(mapOf("name" to "n"), "user".get<Map<String, String>>(mapOf("id" to 1), cache = true))
            assertEquals("/api/user?id=1", server.takeRequest().path)
            // The cache key is the path with its query, and asking for String returns the stored
            // JSON text rather than the decoded map.
            assertEquals("""{"name":"n"}""", "user?id=1".findCache<String>())

            server.enqueue(MockResponse().setBody("""[1,2]"""))
            // postJson serialises the params map as the JSON request body; the reply [1,2] decodes
            // into List<Int>.
            assertEquals(listOf(1, 2), "list".postJson<List<Int>>(mapOf("page" to 2)))
            val post = server.takeRequest()
            assertEquals("POST", post.method)
            assertEquals("""{"page":2}""", post.body.readUtf8())

            // reserved characters in a value reach the server as that value
            val q = mapOf("q" to "a b&c=d#e?")
            // Two responses, one for get and one for getWithIoThread below.
            repeat(2) { server.enqueue(MockResponse().setBody("1")) }
            "find".get<String>(q)
            getWithIoThread<String>("find", q, false, null)
            // queryParameter decodes the value, so getting it back whole shows that the space, &,
            // =, # and ? were escaped rather than splitting the query or starting a fragment.
            repeat(2) { assertEquals("a b&c=d#e?", server.takeRequest().requestUrl!!.queryParameter("q")) }

            // An error status on an OkHttpApi path raises the same exception type as awaitHttp.
            server.enqueue(MockResponse().setResponseCode(404))
            try {
                "gone".get<String>()
                fail()
            } catch (e: CompatHttpException) {
                assertEquals(404, e.errorCode)
            }
        }
    }

    @Test
    fun errorStatusReleasesItsConnection() = runBlocking {
        // One client is shared by all three calls so that its connection pool can be inspected
        // after each one.
        val client = createHttpClient()
        val api = object : OkHttpApi() {
            override suspend fun getBaseUrl() = server.url("/").toString()
            override suspend fun getHttpClient() = client
        }
        // The three error paths: awaitHttp with an explicit client, OkHttpApi.get, and
        // awaitHttpResultWithIoThread.
        val calls = listOf<suspend () -> Any?>(
            { server.url("/a").toString().awaitHttp<String>(client = client) },
            { with(api) { "b".get<String>() } },
            { awaitHttpResultWithIoThread(Request.Builder().url(server.url("/c")).build(), client, {}, null) { null } },
        )
        // For each call, queue a 500 with a body, expect CompatHttpException, then record how many
        // connections sit idle.
        val idle = calls.map {
            server.enqueue(MockResponse().setResponseCode(500).setBody("down"))
            try {
                it()
                fail()
            } catch (e: CompatHttpException) {
                assertEquals(500, e.errorCode)
            }
            // The count staying at 1 instead of growing means each later call took the pooled
            // connection rather than opening another.
            client.connectionPool.idleConnectionCount()
        }
        // each closed body hands its connection back to the pool
        assertEquals(listOf(1, 1, 1), idle)
    }

    @Test
    fun glideLoadsAnImageThroughOkHttpAndEndsA404InLoadFailed() {
        val app = RuntimeEnvironment.getApplication()
        // A 6×4 PNG is encoded into an okio Buffer to serve as the image body; its width is
        // checked after loading.
        val png = Buffer().also { Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it.outputStream()) }
        server.enqueue(MockResponse().setHeader("Content-Type", "image/png").setBody(png))
        // The second queued response answers the second load, to /gone.png.
        server.enqueue(MockResponse().setResponseCode(404))
        // Fixed 6×4 layout params let Glide size the request without waiting for a layout pass.
        fun view() = ImageView(app).apply { layoutParams = ViewGroup.LayoutParams(6, 4) }

        val image = view()
        Glide.with(app).load(server.url("/a.png").toString()).into(image)
        // Glide decodes off the main thread, so this polls until the drawable is set.
        idleUntil { image.drawable != null }
        assertEquals(6, image.drawable.intrinsicWidth)
        // An okhttp/ User-Agent shows that Glide fetched through OkHttp rather than through its
        // default URL connection loader.
        assertTrue(server.takeRequest().getHeader("User-Agent")!!.startsWith("okhttp/"))

        var failed: GlideException? = null
        Glide.with(app).load(server.url("/gone.png").toString()).listener(object : RequestListener<Drawable> {
            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
                failed = e
                // Returning false leaves Glide's normal failure handling on the target in place.
                return false
            }

            override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>?, dataSource: DataSource, isFirstResource: Boolean) = false
        }).into(view())
        idleUntil { failed != null }
        // The failure must have exactly one root cause: Glide's HttpException carrying the 404.
        assertEquals(404, (failed!!.rootCauses.single() as HttpException).statusCode)
    }
}
