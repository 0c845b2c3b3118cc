/*
 * Robolectric tests for the kit.ext helpers and NetHelper: swipe and click handling, file logging,
 * network and battery state, volume, notifications, density adaptation, window bars, IME,
 * brightness, formatting, digests and free storage. Before each test, setUp runs KitInit and
 * clears the click debounce, whose static value survives between tests. Most tests drive the
 * platform through Robolectric shadows and idle the main looper so that posted work and broadcasts
 * are delivered before the assertions run.
 */
package kit

import android.app.NotificationManager
import android.content.Intent
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.media.AudioManager
import android.os.BatteryManager
import android.os.Environment
import android.os.Looper.getMainLooper
import android.provider.Settings
import android.telephony.TelephonyManager
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.core.app.NotificationCompat
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kit.activity.FragmentContainerActivity
import kit.ext.BatteryInfo
import kit.ext.NetHelper
import kit.ext.Screen
import kit.ext.SwipeGestureDetector
import kit.ext.aesEncrypt
import kit.ext.checkLog
import kit.ext.deviceStoreAvailableBytes
import kit.ext.dp
import kit.ext.fullScreen
import kit.ext.getLog
import kit.ext.hideIme
import kit.ext.isAppearanceLightNavigationBars
import kit.ext.isAppearanceLightStatusBars
import kit.ext.log
import kit.ext.md5
import kit.ext.onClick
import kit.ext.registerReceiverBattery
import kit.ext.setScreenBrightnessSlide
import kit.ext.setVolume
import kit.ext.showIme
import kit.ext.simpleTextNotification
import kit.ext.toByteFormat
import kit.ext.toDateFormat
import kit.ext.toHMSFormat
import kit.ext.transparentStatusBar
import kit.ext.versionName
import kit.ext.windowInsetsController
import kit.livedata.StateLiveData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowSystemClock
import org.slf4j.Logger
import org.slf4j.LoggerFactory

@RunWith(RobolectricTestRunner::class)
class ExtTest {

    /**
     * A getter, so each use reads the current test's application.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        KitInit().create(ctx)
        resetClickDebounce()
    }

    @Test
    fun swipeEndsOnceAndALaterEdgeTouchSendsNoEnd() {
        // A 1000×1000 layout gives the view real bounds, so x=10 lies near the left edge and 500
        // lies in the middle.
        val view = View(ctx).apply { layout(0, 0, 1000, 1000) }
        var ends = 0
        val detector = object : SwipeGestureDetector(view) {
            override fun swipeHorizontal(totalDistance: Float, currentOffset: Float, action: Int) {
                if (action == MotionEvent.ACTION_UP) ends++
            }
        }
        view.setOnTouchListener { _, e -> detector.onTouchEvent(e) }
        // One drag from the centre leftwards to x=200 must end the swipe with exactly one
        // ACTION_UP report.
        view.drag(500f, 500f, 500f, toX = 200f)
        assertEquals(1, ends)
        // A tap inside the edge margin, where gestures are not taken.
        view.drag(10f, 500f, 500f, steps = 0)
        assertEquals(1, ends)
    }

    @Test
    fun clickDebounceDropsQuickRepeat() {
        val v = View(ctx)
        var n = 0
        v.onClick { n++ }
        // Both quick clicks fall inside the debounce window, so only the first runs the handler.
        v.performClick()
        v.performClick()
        assertEquals(1, n)
        // Advancing the clock by exactly doubleClickSpaceMills is enough for the next click to be
        // accepted.
        ShadowSystemClock.advanceBy(Duration.ofMillis(KitConfig.doubleClickSpaceMills))
        v.performClick()
        assertEquals(2, n)
    }

    @Test
    fun logIsWrittenToDatedFileUnderLogDir() {
        "x".log("hello", fileName = "t.log")
        // The file is looked for under logDir, then the app's versionName, then today's date as
        // yyyy/MM/dd, which adds three directory levels.
        val day = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()).format(System.currentTimeMillis())
        val file = File(KitConfig.logDir, "${ctx.versionName}/$day/t.log")
        assertTrue(file.readText().contains("hello"))

        val lines = mutableListOf<String>()
        "a\n\nbbbbb".checkLog(3) { lines += it }
        // checkLog(3) splits on newlines and cuts long lines into pieces of at most 3, so
        // "a\n\nbbbbb" gives "a", an empty line, "bbb" and "bb".
        assertEquals(listOf("a", "", "bbb", "bb"), lines)

        // two threads switching files at once still leave one file and one logcat appender
        val root = LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME) as ch.qos.logback.classic.Logger
        val most = AtomicInteger()
        // Each of two threads switches between its own two file names 100 times, while the largest
        // appender count seen on the root logger is recorded.
        List(2) { t -> thread { repeat(100) { "x".getLog(fileName = "t$t${it % 2}.log"); most.accumulateAndGet(root.iteratorForAppenders().asSequence().count(), ::maxOf) } } }.forEach { it.join() }
        // A peak of two means no switch ever left an extra appender attached, even while the other
        // thread was switching.
        assertEquals(2, most.get())
    }

    @Test
    fun netHelperReportsCellularWifiAndLoss() {
        val cm = ctx.getSystemService(ConnectivityManager::class.java)!!
        // Gives the active network a capabilities object that has only the given transport.
        fun caps(transport: Int) = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(transport)
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, it)
        }
        // Fails with a cast error unless networkData holds a Success state.
        fun state() = (NetHelper.networkData.value as StateLiveData.State.Success).data
        caps(NetworkCapabilities.TRANSPORT_CELLULAR)
        NetHelper.startListen()
        try {
            assertTrue(state() is NetHelper.State.Cellular)
            // While listening the state is re-read every second.
            caps(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1))
            assertTrue(state() is NetHelper.State.Wifi)
            shadowOf(cm).setActiveNetworkInfo(null)
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1))
            assertEquals(NetHelper.State.Loss, state())
        } finally {
            // Stopping in finally keeps the periodic re-read from running on into later tests.
            NetHelper.stopListen()
        }
        // The TelephonyManager is read by reflection from NetHelper's lazy delegate, so its shadow
        // can set the data network type.
        val tm = (NetHelper::class.java.getDeclaredField("telephonyManager\$delegate").apply { isAccessible = true }.get(NetHelper) as Lazy<*>).value
        shadowOf(tm as TelephonyManager).setDataNetworkType(TelephonyManager.NETWORK_TYPE_TD_SCDMA)
        // TD-SCDMA counts as 3G, and IWLAN counts as 4G.
        assertTrue(NetHelper.cellularType() is NetHelper.CellularType.Cellular3G)
        shadowOf(tm).setDataNetworkType(TelephonyManager.NETWORK_TYPE_IWLAN)
        assertTrue(NetHelper.cellularType() is NetHelper.CellularType.Cellular4G)
    }

    @Test
    fun batteryInfoFromStickyBroadcastAndLaterChanges() {
        // Level 45 of scale 50 is 90 percent; this sticky broadcast exists before the receiver
        // registers.
        ctx.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB)
        )
        val infos = mutableListOf<BatteryInfo>()
        val receiver = ctx.registerReceiverBattery { infos += it }
        ctx.sendBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 10).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
        )
        shadowOf(getMainLooper()).idle()
        // The sticky state comes back from registerReceiver and is also delivered to the receiver.
        assertEquals(BatteryInfo(true, true, false, 90), infos.first())
        // The later broadcast, level 10 of scale 100, is reported as 10 percent with the other
        // three fields false.
        assertEquals(BatteryInfo(false, false, false, 10), infos.last())
        // a plug-in carries no battery extras: the sticky state is reported
        ctx.sendBroadcast(Intent(Intent.ACTION_POWER_CONNECTED))
        shadowOf(getMainLooper()).idle()
        ctx.unregisterReceiver(receiver)
        // The POWER_CONNECTED report repeats the first sticky values, because the plain
        // sendBroadcast before it did not replace the sticky intent.
        assertEquals(BatteryInfo(true, true, false, 90), infos.last())
    }

    @Test
    fun volumeDragsCarryTheirFractionDownwardsToo() {
        val am = ctx.getSystemService(AudioManager::class.java)!!
        shadowOf(am).setStreamMaxVolume(15)
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0)
        val v = View(ctx)
        // Each call moves by 0.1 of the 15-step range, which is 1.5 steps. The expected 6, 4, 3
        // match a carried level of 5.5, 4.0 and 2.5 rounded half up; dropping the fraction each
        // time would give other values.
        assertEquals(listOf(6, 4, 3), List(3) { v.setVolume(-0.1f); am.getStreamVolume(AudioManager.STREAM_MUSIC) })
    }

    @Test
    fun simpleTextNotificationPostsOnItsChannel() {
        simpleTextNotification(7, "demo", "hello", android.R.drawable.stat_sys_warning)
        val nm = ctx.getSystemService(NotificationManager::class.java)!!
        val posted = shadowOf(nm).getNotification(7)
        assertEquals("hello", posted.extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString())
        assertEquals("demo", posted.channelId)
        // The channel named by the second argument must also exist on the NotificationManager.
        assertNotNull(nm.getNotificationChannel("demo"))
    }

    @Test
    fun screenAdaptationScalesDensityToDesignWidth() {
        val act = Robolectric.buildActivity(FragmentContainerActivity::class.java).setup().get()
        // Every getResources call adapts again; the result must not drift.
        repeat(3) { act.resources }
        val metrics = act.resources.displayMetrics
        val shortSide = minOf(metrics.widthPixels, metrics.heightPixels)
        // The screen's short side is spread over 360 design units, so density is shortSide / 360,
        // and scaledDensity applies scaledDensityScaleFactor on top of that.
        assertEquals(shortSide / 360f, metrics.density, 0.001f)
        assertEquals(metrics.density * KitConfig.scaledDensityScaleFactor, metrics.scaledDensity, 0.001f)
        // dp(36) must equal 36 × shortSide / 360, rounded to the nearest pixel.
        assertEquals(Math.round(36 * shortSide / 360f), act.resources.dp(36))
        // Switching adaptation off restores the configuration's own density.
        val own = act.resources.configuration.densityDpi / 160f
        // Passing false sets density back to the configuration's densityDpi / 160, the 160 dpi
        // baseline.
        Screen.setCustomDensity(act.resources, false)
        assertEquals(own, metrics.density, 0.001f)
    }

    @Test
    fun windowFullScreenTransparentBarsImeAndBrightness() {
        val act = Robolectric.buildActivity(FragmentContainerActivity::class.java).setup().windowFocusChanged(true).get()
        val window = act.window
        val bars = WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.navigationBars()
        // fullScreen(true) is checked on four points: drawing into short-edge cutouts, bars that
        // reappear transiently on swipe, hidden status and navigation bars, and content no longer
        // fitted to the system windows. fullScreen(false) reverses all four.
        window.fullScreen(true)
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, window.attributes.layoutInDisplayCutoutMode)
        assertEquals(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, window.windowInsetsController.systemBarsBehavior)
        assertEquals(0, window.insetsController!!.requestedVisibleTypes and bars)
        assertFalse(window.decorFitsSystemWindows())
        window.fullScreen(false)
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT, window.attributes.layoutInDisplayCutoutMode)
        assertEquals(bars, window.insetsController!!.requestedVisibleTypes and bars)
        assertTrue(window.decorFitsSystemWindows())

        val heights = mutableListOf<Int>()
        // The callback receives the status and navigation bar heights and returns its receiver
        // unchanged.
        window.transparentStatusBar(isBlackStatusBarTextColor = false) { s, n -> heights += listOf(s, n); this }
        // Insets of 24 px at the top and 48 px at the bottom are dispatched to the decor view by
        // hand.
        ViewCompat.dispatchApplyWindowInsets(window.decorView, WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 24, 0, 0))
            .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, 48)).build())
        assertEquals(listOf(24, 48), heights)
        assertEquals(listOf(Color.TRANSPARENT, Color.TRANSPARENT), listOf(window.statusBarColor, window.navigationBarColor))
        // With isBlackStatusBarTextColor false, the status bar is not given light appearance,
        // while the navigation bar is.
        assertEquals(listOf(false, true), listOf(window.isAppearanceLightStatusBars, window.isAppearanceLightNavigationBars))
        assertFalse(window.decorFitsSystemWindows())

        val edit = EditText(act).also { act.findViewById<ViewGroup>(android.R.id.content)!!.addView(it) }
        val imm = shadowOf(act.getSystemService(InputMethodManager::class.java))
        // Idling first lets the pending work of adding the EditText finish before showIme asks for
        // focus.
        shadowOf(getMainLooper()).idle()
        act.showIme(edit)
        shadowOf(getMainLooper()).idle()
        assertTrue(edit.isFocused && imm.isSoftInputVisible)
        act.hideIme()
        assertFalse(imm.isSoftInputVisible)

        // The first slide starts from the system setting (0..255), later ones from the window.
        Settings.System.putInt(act.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 204)
        // The first slide starts from 204 / 255 = 0.8, and 0.8 + 0.5 is clamped to 1. Then 1 −
        // 0.25 = 0.75, and 0.75 − 2 is clamped to 0, which is also what the window attributes
        // keep.
        assertEquals(1f, act.setScreenBrightnessSlide(0.5f))
        assertEquals(0.75f, act.setScreenBrightnessSlide(-0.25f))
        assertEquals(0f, act.setScreenBrightnessSlide(-2f))
        assertEquals(0f, window.attributes.screenBrightness)
    }

    @Test
    fun formatsBytesTimesAndDigests() {
        // Sizes are divided by 1024 per unit and shown with two decimals: 1536 B is 1.50 KB and 2
        // × 1024 × 1024 B is 2.00 M, while 512 stays in plain bytes.
        assertEquals("512 B", 512L.toByteFormat())
        assertEquals("1.50 KB", 1536L.toByteFormat())
        assertEquals("2.00 M", (2L * 1024 * 1024).toByteFormat())
        // 3,725,000 ms is 3725 s, which is 1 h 2 min 5 s; at 5000 ms there are no hours, so the
        // hour field is left out.
        assertEquals("01:02:05", 3_725_000L.toHMSFormat())
        assertEquals("00:05", 5_000L.toHMSFormat())
        // Zero milliseconds is the epoch, so once the formatter is switched to UTC the text is the
        // start of 1970.
        assertEquals("1970-01-01 00:00", 0L.toDateFormat { it.apply { timeZone = TimeZone.getTimeZone("UTC") } })
        // The expected value is the lowercase hex MD5 digest of "abc".
        assertEquals("900150983cd24fb0d6963f7d28e17f72", "abc".md5())
        // a key of no AES size fails rather than hand back the plaintext
        assertThrows(Exception::class.java) { "secret".aesEncrypt("short") }
    }

    @Test
    fun deviceStoreAvailableBytesFollowsTheDisk() {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 50, 50)
        // Available bytes are the registered available block count times the shadow's block size,
        // and a new registration is picked up on the next read.
        assertEquals(50L * ShadowStatFs.BLOCK_SIZE, deviceStoreAvailableBytes)
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 10, 10)
        assertEquals(10L * ShadowStatFs.BLOCK_SIZE, deviceStoreAvailableBytes)
    }
}
