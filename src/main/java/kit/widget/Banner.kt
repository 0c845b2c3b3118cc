/*
 * Shows a paged image carousel: a ViewPager2, created on first use and added to fill this layout,
 * pages through a nested Adapter that loads each item's image with Glide. The adapter reports a
 * huge or multiplied page count and maps pages back to items by modulo, and setCurrentItem starts
 * near the middle of that range. Auto-scroll is a lifecycle-scoped coroutine that waits
 * animInterval, then drives a ValueAnimator whose steps feed ViewPager2 fake drags. A page-change
 * callback stops it while scrolling and restarts it at idle.
 */
package kit.widget

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.animation.Interpolator
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.view.children
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.collections.List

open class Banner : Frame {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    open var animInterpolator: Interpolator = LinearInterpolator()

    /// 动画时长
    open var animDuration = 1000L

    open var animInterval = 5000L

    /// 自动滚动
    open var autoScrollEnable = true
        set(value) {
            // Takes effect at once: true starts the loop, subject to startBannerAnim's guards;
            // false cancels the loop and any running animation.
            field = value
            if (value) startBannerAnim()
            else stopBannerAnim()
        }

    /// 上次拖动位置
    private var hadDragValue = 0f

    private var animJob: Job? = null

    /**
     * Starts empty so margins and repeatCount set before setDataList are kept and copied into the
     * next adapter.
     */
    private var defaultAdapter: Adapter<out Data> = Adapter(ArrayList())

    val viewPager2 by lazy {
        ViewPager2(context).apply {
            offscreenPageLimit = 1
            overScrollMode = View.OVER_SCROLL_NEVER
            children.forEach { it.overScrollMode = RecyclerView.OVER_SCROLL_NEVER }
            registerOnPageChangeCallback(BannerPageChangeCallback())
            this@Banner.addView(
                this,
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            )
        }
    }

    val recyclerView get() = viewPager2.children.firstOrNull() as? RecyclerView

    val adapter get() = defaultAdapter

    /**
     * Each frame drags by the change since the previous frame, e.g. values -300 then -700 drag by
     * -300 then -400; the last frame ends the fake drag, and a refused drag cancels the animation.
     */
    private val anim = ValueAnimator.ofFloat().apply {
        addUpdateListener {
            val value = it.animatedValue as Float
            val dragValue = value - hadDragValue
            hadDragValue = value
            if (it.animatedFraction == 1f) viewPager2.endFakeDrag()
            else if (!viewPager2.fakeDragBy(dragValue)) {
                it.cancel()
                viewPager2.endFakeDrag()
            }
        }
    }

    open var orientation
        get() = viewPager2.orientation
        set(value) {
            viewPager2.orientation = value
        }

    open var repeatCount
        get() = adapter.repeatCount
        set(value) {
            adapter.repeatCount = value
        }

    /**
     * 获取当前位置, 如果数据长度大于零则取模
     */
    val currentItem
        get() = viewPager2.currentItem.let {
            // With 4 items, page 5 gives index 1; with no data or a foreign adapter the raw page
            // is returned.
            val adapter = viewPager2.adapter as? Adapter<*> ?: return it
            val dataCount = adapter.dataList.count()
            if (dataCount == 0) it
            else it % dataCount
        }

    /**
     * 跳转到中间区域中对应数据位置的页
     */
    open fun setCurrentItem(position: Int) {
        val adapter = viewPager2.adapter as? Adapter<*> ?: return
        val dataCount = adapter.dataList.count()
        if (dataCount == 0) return
        // Finds the page nearest the middle whose data index is 0, then adds position: with
        // repeatCount 3 and 4 items there are 12 pages, middle 6, off 2, so position 1 lands on
        // page 5.
        val middleIndex = adapter.itemCount / 2
        val off = middleIndex % dataCount
        viewPager2.setCurrentItem(middleIndex - off + position, false)
    }

    open fun setItemMargin(start: Int, top: Int, end: Int, bottom: Int) {
        adapter.itemMargin.set(start, top, end, bottom)
    }

    open fun setItemPadding(start: Int, top: Int, end: Int, bottom: Int) {
        // Clipping is turned off so neighbouring pages stay visible in the padded area.
        recyclerView?.clipToPadding = false
        recyclerView?.clipChildren = false
        recyclerView?.setPadding(start, top, end, bottom)
    }

    /**
     * 设置数据和得到 Adapter
     * @param dataList 数据
     * @param adapter 默认使用内置的 Adapter
     * @param position 默认位置
     */
    open fun <T : Data> setDataList(
        dataList: List<T>? = null,
        adapter: Adapter<T>? = null,
        position: Int = 0
    ): Adapter<T> {
        // A supplied adapter wins and dataList is then ignored.
        val viewPager2Adapter = adapter ?: Adapter(dataList ?: emptyList())
        // 将配置拷贝至新的 Adapter
        viewPager2Adapter.copyParams(defaultAdapter)
        // 更新默认的 Adapter
        defaultAdapter = viewPager2Adapter
        // The position is applied after this because setCurrentItem reads the pager's adapter.
        viewPager2.adapter = viewPager2Adapter
        // 有数据时才设置初始位置
        viewPager2Adapter.dataList.takeIf {
            !it.isNullOrEmpty()
        }?.let {
            setCurrentItem(position)
        }
        return viewPager2Adapter
    }

    /**
     * 获取当前数据
     */
    fun <T : Data> getCurrentData(adapter: Adapter<T>): T {
        return adapter.dataList[currentItem]
    }

    private fun startBannerAnim() {
        // A running loop, a detached view, or being on the last page (no next page) leaves things
        // unchanged.
        if (animJob?.isActive == true) return
        if (!isAttachedToWindow) return
        if (viewPager2.currentItem + 1 == adapter.itemCount) return
        // Without a lifecycle owner no job starts; the first turn comes one interval after launch.
        animJob = findViewTreeLifecycleOwner()?.lifecycleScope?.launch {
            delay(animInterval)
            while (isActive) {
                runAnim()
                delay(animInterval)
            }
        }
    }

    private fun stopBannerAnim() {
        anim.cancel()
        animJob?.cancel()
        animJob = null
    }

    private fun runAnim() {
        // Turns only from rest; the drag distance is one page, the RecyclerView size along the
        // scroll axis minus padding, e.g. width 1080 with 40 each side gives 1000.
        if (viewPager2.scrollState == ViewPager2.SCROLL_STATE_IDLE && viewPager2.beginFakeDrag()) {
            val recyclerView = recyclerView ?: return
            val endValue = when (viewPager2.orientation) {
                ViewPager2.ORIENTATION_HORIZONTAL -> {
                    recyclerView.width - recyclerView.paddingStart - recyclerView.paddingEnd
                }

                else -> {
                    recyclerView.height - recyclerView.paddingTop - recyclerView.paddingBottom
                }
            }
            if (endValue <= 0) {
                viewPager2.endFakeDrag()
                return
            }
            // Negative values drag toward the next page; hadDragValue is reset so the first step
            // is measured from 0.
            anim.setFloatValues(0f, -endValue.toFloat())
            anim.duration = animDuration
            anim.interpolator = animInterpolator
            hadDragValue = 0f
            anim.start()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (autoScrollEnable) startBannerAnim()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopBannerAnim()
        // Closes any fake drag left open by an interrupted animation.
        viewPager2.endFakeDrag()
    }

    interface Data {

        /**
         * Returns what Glide should load into the given page view; a blank String clears it
         * instead.
         */
        fun getUrl(itemView: View): Any
    }

    private inner class BannerPageChangeCallback : ViewPager2.OnPageChangeCallback() {

        override fun onPageScrollStateChanged(state: Int) {
            super.onPageScrollStateChanged(state)
            // Any non-idle state stops the loop and animation; on settling at idle it is
            // relaunched if enabled and not already running.
            if (state == ViewPager2.SCROLL_STATE_IDLE) {
                if (autoScrollEnable) startBannerAnim()
            } else {
                stopBannerAnim()
            }
        }
    }

    open class Adapter<T : Data>(val dataList: List<T>) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /// 间距
        open val itemMargin = Rect()

        /// 重复次数, 小于 1 时无限循环
        open var repeatCount = 0

        fun copyParams(adapter: Adapter<*>) {
            this.itemMargin.set(adapter.itemMargin)
            this.repeatCount = adapter.repeatCount
        }

        /**
         * repeatCount of 0 or less gives Int.MAX_VALUE pages, or 0 with no data; otherwise size
         * times repeatCount, e.g. 3 items repeated 4 times give 12 pages.
         */
        final override fun getItemCount(): Int {
            return when (repeatCount) {
                in Int.MIN_VALUE..0 -> {
                    if (dataList.isEmpty()) 0 else Int.MAX_VALUE
                }

                else -> {
                    dataList.count() * repeatCount
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val itemView = Image(parent.context).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
            }
            val viewHolder = object : RecyclerView.ViewHolder(itemView) {}
            onViewHolderCreated(viewHolder)
            return viewHolder
        }

        /**
         * Default hook gives each page full-size MarginLayoutParams from itemMargin, read at
         * creation, using left and right as start and end.
         */
        open fun onViewHolderCreated(holder: RecyclerView.ViewHolder) {
            holder.itemView.layoutParams =
                ViewGroup.MarginLayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                ).also {
                    it.marginStart = itemMargin.left
                    it.topMargin = itemMargin.top
                    it.marginEnd = itemMargin.right
                    it.bottomMargin = itemMargin.bottom
                }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Page 7 with 3 items shows item 1; only Image views are loaded.
            val data = dataList[position % dataList.count()]
            (holder.itemView as? Image)?.also { image ->
                when (val load = data.getUrl(holder.itemView)) {
                    null -> Glide.with(image).clear(image)
                    is String -> if (load.isBlank()) Glide.with(image).clear(image)
                    else Glide.with(image).asDrawable().load(load).into(image)
                    else -> Glide.with(image).asDrawable().load(load).into(image)
                }
            }
        }
    }
}
