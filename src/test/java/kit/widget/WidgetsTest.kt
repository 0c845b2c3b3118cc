/*
 * Runs several widgets under Robolectric inside an AppCompatActivity. The main looper stays
 * paused, so idle(ms) advances virtual time and runs any posted work or animation that falls due.
 * The tests cover Banner auto-scrolling, how ViewPager2Frame decides drags, how ImeLayout tracks
 * an IME insets animation, row wrapping in FLow, shapes and colours built from attributes in Image
 * and Edit, and which URL schemes Web loads.
 */
package kit.widget

import android.graphics.Insets
import android.graphics.RectF
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsAnimation
import android.webkit.WebResourceRequest
import android.widget.ScrollView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import kit.R
import kit.drag
import kit.ext.ImeHelper
import kit.ext.dp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WidgetsTest {

    /**
     * JUnit 4 makes a new instance for each test method, so each test gets its own Activity.
     */
    private val act = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    /**
     * With 0 it runs only the tasks already due; larger values move the clock forward first.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun bannerAutoScrollsPageByPageAndWraps() {
        // Three items whose content the test does not read; only the count matters for paging.
        val items = List(3) { object : Banner.Data { override fun getUrl(itemView: View) = "" } }
        // A prepared adapter given without a list starts at the asked page too.
        assertEquals(2, Banner(act).apply { setDataList(adapter = Banner.Adapter(items), position = 2) }.currentItem)
        val banner = Banner(act)
        banner.setDataList(items)
        act.setContentView(banner)
        idle()
        // Each 6 500 ms wait must advance exactly one page: 0→1→2, then past the last page it
        // wraps to 0.
        val pages = (1..3).map { idle(6_500); banner.currentItem }
        assertEquals(listOf(1, 2, 0), pages)
    }

    @Test
    fun viewPager2FrameKeepsDiagonalDragForChildAndPagesOnAxis() {
        val pager = ViewPager2(act)
        pager.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun getItemCount() = 3
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
                ViewPager2Frame(act).apply {
                    // -1 is MATCH_PARENT; ViewPager2 rejects pages that do not fill it.
                    layoutParams = ViewGroup.LayoutParams(-1, -1)
                    // The 5 000 px child gives the ScrollView vertical room, so a diagonal drag
                    // has something to scroll.
                    addView(ScrollView(act).apply { addView(View(act).apply { minimumHeight = 5000 }) })
                }) {}
        }
        act.setContentView(pager)
        idle()
        // One step crosses both slops at once: without the frame the pager would take the drag.
        val right = pager.width - 10f
        // 250 px left and 200 px down in five steps is diagonal, so the page must stay at 0.
        pager.drag(right, 50f, 250f, steps = 5, toX = right - 250f)
        idle(1_000)
        assertEquals(0, pager.currentItem)
        // A purely horizontal 290 px drag stays on the pager's axis and must turn to page 1.
        pager.drag(right, 50f, 50f, toX = right - 290f)
        idle(1_000)
        assertEquals(1, pager.currentItem)
    }

    @Test
    fun imeLayoutFollowsImeAnimationAndSettles() {
        val layout = ImeLayout(act).also { act.setContentView(it) }
        layout.compatIme = ImeHelper(act.window)
        val decor = act.window.decorView
        // An IME-type animation with no interpolator and a 300 ms duration, dispatched by hand
        // below.
        val anim = WindowInsetsAnimation(WindowInsets.Type.ime(), null, 300)
        fun ime(h: Int) = WindowInsets.Builder().setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, h)).build()
        val down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0)
        // Dispatches prepare, start, progress and end through the decor view in the framework's
        // order; ImeLayout reads the IME bottom inset from each progress step.
        decor.dispatchWindowInsetsAnimationPrepare(anim)
        decor.dispatchWindowInsetsAnimationStart(anim, WindowInsetsAnimation.Bounds(Insets.NONE, Insets.of(0, 0, 0, 300)))
        decor.dispatchWindowInsetsAnimationProgress(ime(120), listOf(anim))
        // Mid-animation, selfConsumedY equals the current IME bottom inset, 120.
        assertEquals(120, layout.selfConsumedY)
        // Touches are held back while the IME animates on its own.
        assertTrue(layout.onInterceptTouchEvent(down))
        decor.dispatchWindowInsetsAnimationProgress(ime(300), listOf(anim))
        decor.dispatchWindowInsetsAnimationEnd(anim)
        assertEquals(300, layout.selfConsumedY)
        // Once the animation has ended, the same down event is no longer intercepted.
        assertFalse(layout.onInterceptTouchEvent(down))
    }

    @Test
    fun flowWrapsChildrenWiderThanTheRow() {
        val flow = FLow(act)
        val views = List(3) { View(act).apply { layoutParams = ConstraintLayout.LayoutParams(120, 40) } }
        flow.setViews(views)
        val exactly = View.MeasureSpec.EXACTLY
        flow.measure(View.MeasureSpec.makeMeasureSpec(300, exactly), View.MeasureSpec.makeMeasureSpec(400, exactly))
        flow.layout(0, 0, 300, 400)
        val gap = flow.dp(8)
        // Two 120 px children plus one gap fit in 300 px as long as gap is at most 60 px. The
        // third would need 360 px or more, so it wraps to x 0, one row height plus one gap down.
        assertEquals(listOf(0 to 0, 120 + gap to 0, 0 to 40 + gap), views.map { it.left to it.top })
    }

    @Test
    fun imageAndEditShapesComeFromAttributes() {
        // Corner sizes are resolved against a 100×100 rect, so each value comes out in pixels.
        fun Image.corners() = shapeAppearanceModel.run { listOf(topLeftCornerSize, topRightCornerSize, bottomLeftCornerSize, bottomRightCornerSize) }
            .map { it.getCornerSize(RectF(0f, 0f, 100f, 100f)) }
        val round = Image(act, Robolectric.buildAttributeSet().addAttribute(R.attr.imageRoundRadius, "12px").build())
        assertEquals(List(4) { 12f }, round.corners())
        // The circle flag wins over a radius.
        val circle = Image(act, Robolectric.buildAttributeSet().addAttribute(R.attr.isCircleImage, "true")
            .addAttribute(R.attr.imageRoundRadius, "12px").build())
        // A circle on a 100 px square gives every corner half the side, 50.
        assertEquals(List(4) { 50f }, circle.corners())

        // The XML background is @null, yet the check below finds a GradientDrawable, so Edit
        // builds its own from the state colours and the corner radius.
        val edit = Edit(act, Robolectric.buildAttributeSet().addAttribute(android.R.attr.background, "@null")
            .addAttribute(R.attr.backgroundNormal, "#ff0000ff").addAttribute(R.attr.backgroundPressed, "#ff00ff00")
            .addAttribute(R.attr.backgroundUnEnable, "#ff888888").addAttribute(R.attr.cornerRadius, "6px").build())
        val bg = edit.background as GradientDrawable
        val enabled = android.R.attr.state_enabled
        assertEquals(6f, bg.cornerRadius, 0f)
        // Enabled maps to the normal colour, enabled plus pressed to the pressed colour, and the
        // empty state set (not enabled) to the unenabled colour; 0 is returned only if no entry
        // matches.
        assertEquals(listOf(0xff0000ff, 0xff00ff00, 0xff888888).map { it.toInt() }, listOf(intArrayOf(enabled),
            intArrayOf(enabled, android.R.attr.state_pressed), intArrayOf()).map { bg.color!!.getColorForState(it, 0) })
    }

    @Test
    fun webLoadsOnlyNetworkSchemes() {
        // initDefaultSetting installs the webViewClient that opens queries below.
        val web = Web(act).apply { initDefaultSetting() }
        // A URL opens when shouldOverrideUrlLoading returns false, meaning the WebView loads it
        // itself.
        fun opens(url: String) = !web.webViewClient.shouldOverrideUrlLoading(web, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        // http and https load, while tel and file are taken over by the client.
        assertEquals(listOf(true, true, false, false), listOf("http://a.b", "https://a.b", "tel:123", "file:///x").map(::opens))
    }
}
