package kit.player

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import kit.KitInit
import kit.resetClickDebounce
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration

/**
 * Sets kit.ext.app, clears the click debounce and gives the app a validated network.
 */
fun initPlayerEnv() {
    val app = RuntimeEnvironment.getApplication()
    KitInit().create(app)
    resetClickDebounce()
    // A validated internet connection, which Media3's DownloadManager waits for before it starts.
    val cm = app.getSystemService(ConnectivityManager::class.java)!!
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().apply {
        shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    })
}

/**
 * A mono 8 kHz A-law WAV of [millis] of silence. Robolectric's AudioTrack takes PCM at once, so
 * PCM would play to its end in a few steps; A-law has no decoder here, so the player leaves the
 * track out and keeps time on its own clock, which moves with Robolectric's clock as playback would.
 */
fun wav(millis: Int): ByteArray {
    val data = 8 * millis
    return ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN).apply {
        put("RIFF".toByteArray()); putInt(36 + data); put("WAVE".toByteArray())
        put("fmt ".toByteArray()); putInt(16); putShort(6); putShort(1); putInt(8000); putInt(8000)
        putShort(1); putShort(8)
        put("data".toByteArray()); putInt(data)
        while (hasRemaining()) put(0xD5.toByte())
    }.array()
}

/** Runs the main looper (and so Robolectric's clock, which the player thread waits on) until [done]. */
fun idleUntil(timeoutMs: Long = 30_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(5)
    }
}

/** Serves a [millis] WAV for every request (whole body, also for range requests). */
fun MockWebServer.serveWav(millis: Int): MockWebServer = apply {
    val body = wav(millis)
    dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest) =
            MockResponse().setHeader("Content-Type", "audio/wav").setBody(Buffer().write(body))
    }
}

/** A user's tap: past the shared click debounce, then the click, then the main looper run. */
fun tap(view: View) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
    view.performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** Every view of the tree under this view that is a [T]. */
inline fun <reified T : View> View.allOf(): List<T> = allViews().filterIsInstance<T>()

fun View.allViews(): List<View> = buildList {
    add(this@allViews)
    if (this@allViews is ViewGroup) for (i in 0 until childCount) addAll(getChildAt(i).allViews())
}
