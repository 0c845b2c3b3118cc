/*
 * Wraps a scrolling list with a pull-to-refresh progress ring and an empty-state text, and drives
 * both from the nested-scroll offsets that the NestedConsumed base class reports. While the user
 * drags, onSelfConsumedUpdate turns the raw totals into a scaled offset in getRealTotal, and
 * moveRcv then translates the list and grows the ring. On release, onStopSelfConsumed animates
 * either to the refresh rest point, entering Refreshing, or back to 0, entering Idle. The refresh
 * state lives in _currentState and changes only through dispatchCurrentState, which notifies
 * listeners and switches the ring between determinate and spinning. setAdapter ties paged LiveData
 * to the list: reaching the end enters Loading, and each success refreshes the adapter and then
 * calls loadDataFinish, which goes back to Idle and shows or hides the hint.
 */
package kit.widget

import android.animation.Animator
import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.annotation.FloatRange
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.google.android.material.progressindicator.CircularProgressIndicator
import kit.R
import kit.ext.awaitRefreshPageList
import kit.ext.dp
import kit.ext.data
import kit.ext.observeError
import kit.ext.observeSuccess
import kit.ext.refreshPageList
import kit.livedata.PagerHelper
import kit.livedata.StateLiveData
import kit.recyclerview.BindingAdapter
import kotlinx.coroutines.launch
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * 集成了触摸吸附联动的滚轮
 */
open class NestedList : NestedConsumed {

    /**
     * All three views are lazy, but the constructor touches each of them, so they exist once
     * construction finishes.
     */
    val progressIndicator: CircularProgressIndicator by lazy { CircularProgressIndicator(context) }
    val emptyHintTextView: Text by lazy { Text(context) }
    /**
     * This is the child that moveRcv translates, and the layoutManager property reads and writes
     * its manager.
     */
    val list: List by lazy { List(context) }

    /**
     * 空页面提示文本
     */
    var emptyHintText: CharSequence? = null
        set(value) {
            field = value
            // loadDataFinish writes this value back after every successful load, which replaces
            // any error message shown by the error observer.
            emptyHintTextView.text = value
        }

    /**
     * 是否支持下拉刷新
     */
    open var supportRefresh = true

    /**
     * 滑动缩放比例的一个参数加权
     */
    open var slidingScale = 0.4f

    /**
     * Only dispatchCurrentState writes this field; readers go through currentState.
     */
    private var _currentState: State = State.Idle

    /**
     * 进度条起始一侧的外边距
     */
    open var progressIndicatorMarginStart: Int = dp(16)
        set(value) {
            field = value
            // When the constructor sets this from an attribute, the ring has no layout params yet,
            // so the update returns early; the orientation assignment in addRingView applies the
            // margin later.
            updateProgressIndicatorLayoutParams()
        }

    /**
     * 进度条结束一侧的外边距
     */
    open var progressIndicatorMarginEnd: Int = dp(16)
        set(value) {
            field = value
            updateProgressIndicatorLayoutParams()
        }

    /**
     * 惯性滑动最大可越过的距离，相应于触摸时滑动，惯性越过过多容易误触
     */
    @FloatRange(from = 0.0, to = 1.0)
    open var flingOverScale = 0.5f

    /**
     * Listeners are called in the order they were added, and addOnStateChangeListener rejects an
     * equal duplicate.
     */
    private val onStateChangeListenerList = mutableListOf<((State) -> Unit)>()

    /**
     * 是否消耗了滑动事件，即为控件内正常的滑动
     */
    private var isConsumeOnStart = false

    /**
     * 刷新状态
     */
    sealed interface State {
        data object Idle : State
        data object Loading : State
        data object Refreshing : State
    }

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        val typedArray: TypedArray = context.obtainStyledAttributes(attrs, R.styleable.NestedList)
        slidingScale = typedArray.getFloat(R.styleable.NestedList_slidingScale, slidingScale)
        supportRefresh = typedArray.getBoolean(R.styleable.NestedList_supportRefresh, supportRefresh)
        // A margin attribute is applied only when it is greater than 0, so an explicit 0 keeps the
        // 16dp default.
        typedArray.getDimension(R.styleable.NestedList_progressIndicatorMarginStart, 0f).takeIf { it > 0f }?.let {
            progressIndicatorMarginStart = it.roundToInt()
        }
        typedArray.getDimension(R.styleable.NestedList_progressIndicatorMarginEnd, 0f).takeIf { it > 0f }?.let {
            progressIndicatorMarginEnd = it.roundToInt()
        }
        typedArray.recycle()
        // The ring is added first and the list after it, so the list draws above the ring and
        // covers it until a translation opens a gap; the hint is added last and draws on top.
        addRingView()
        addRecyclerView()
        addEmptyHintTextView()
    }

    /**
     * 列表的布局管理器，设置时同步滑动方向
     */
    open var layoutManager: RecyclerView.LayoutManager?
        get() = list.layoutManager
        set(value) {
            list.layoutManager = value
            // GridLayoutManager is a LinearLayoutManager, so it is covered here; any other manager
            // keeps the previous orientation.
            if (value is LinearLayoutManager) {
                orientation = value.orientation
            } else if (value is StaggeredGridLayoutManager) {
                orientation = value.orientation
            }
        }

    open fun updateProgressIndicatorLayoutParams(){
        // The ring has no layout params until addRingView adds it, so earlier calls do nothing.
        if (progressIndicator.layoutParams == null){
            return
        }
        val lp = progressIndicator.layoutParams as ConstraintLayout.LayoutParams
        // 修改进度指示器的layoutParams
        if (isOrientationHorizontal) {
            lp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
            lp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            lp.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            lp.endToEnd = ConstraintLayout.LayoutParams.UNSET
            lp.marginStart = progressIndicatorMarginStart
            lp.marginEnd = progressIndicatorMarginEnd
            lp.topMargin = 0
            lp.bottomMargin = 0
        } else {
            lp.bottomToBottom = ConstraintLayout.LayoutParams.UNSET
            lp.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            lp.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            lp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            lp.marginStart = 0
            lp.marginEnd = 0
            lp.topMargin = progressIndicatorMarginStart
            lp.bottomMargin = progressIndicatorMarginEnd
        }
        // The params are reassigned so that the changed constraints request a new layout.
        progressIndicator.layoutParams = lp
        // 修改父容器支持联动的方向
        if (isOrientationHorizontal) {
            supportConsumedStart = true
            supportConsumedEnd = true
            supportConsumedTop = false
            supportConsumedBottom = false
        } else {
            supportConsumedStart = false
            supportConsumedEnd = false
            supportConsumedTop = true
            supportConsumedBottom = true
        }
    }

    /**
     * This reads 0 until the ring has been laid out, so before layout pullRefreshValue counts only
     * the margins.
     */
    private val progressIndicatorWidth: Int
        get() = progressIndicator.width

    /**
     * This is the raw consumed distance that, after slidingScale, shifts the list by exactly the
     * ring width plus both margins. Example: width 60, margins 40 and 40, scale 0.4 give 140 / 0.4
     * = 350.
     */
    private val pullRefreshValue: Int
        get() = ((progressIndicatorWidth + progressIndicatorMarginStart + progressIndicatorMarginEnd) / slidingScale).roundToInt()

    /**
     * The initial 0 equals RecyclerView.HORIZONTAL, but addRingView sets VERTICAL during
     * construction.
     */
    open var orientation: Int = 0
        set(value) {
            field = value
            updateProgressIndicatorLayoutParams()
        }

    private val isOrientationHorizontal: Boolean
        get() = orientation == RecyclerView.HORIZONTAL

    private fun addRingView() {
        // The ring starts as a determinate 0..100 indicator scaled to 0, so it stays invisible
        // until a drag scales it up.
        progressIndicator.trackThickness = dp(2)
        progressIndicator.trackCornerRadius = dp(2)
        progressIndicator.isIndeterminate = false
        progressIndicator.max = 100
        progressIndicator.progress = 0
        progressIndicator.scaleX = 0f
        progressIndicator.scaleY = 0f
        progressIndicator.indicatorSize = dp(20)
        addView(progressIndicator)
        // This assignment installs the ring's constraints and nested axes, and it has to come
        // after addView so that layout params exist.
        orientation = RecyclerView.VERTICAL
    }

    private fun addRecyclerView() {
        val lp = ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        lp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
        lp.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
        lp.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
        lp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
        list.apply {
            // No over-scroll effect is drawn, so edge feedback comes only from the translation and
            // the ring.
            overScrollMode = OVER_SCROLL_NEVER
            this@NestedList.addView(this, lp)
        }
    }

    private fun addEmptyHintTextView() {
        // The hint stays hidden until a load finishes empty or fails.
        emptyHintTextView.visibility = GONE
        val lp = ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        lp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
        lp.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
        lp.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
        lp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
        emptyHintTextView.apply {
            addView(this, lp)
        }
    }

    /**
     * 测试适配器[一次性显示数据]，刷新失效，[supportRefresh]=false不支持翻页
     */
    open fun <Data> setSimpleAdapter(adapter: BindingAdapter<Data>, dataList: kotlin.collections.List<Data>? = null) {
        // The simple adapter always turns off pull-to-refresh.
        supportRefresh = false
        if (layoutManager == null) {
            layoutManager = LinearLayoutManager(context)
        }
        list.adapter = adapter
        dataList?.let {
            // A null or empty dataList leaves the adapter's existing data and notifications
            // untouched.
            if (it.isEmpty()) return@let
            // The old list is copied before dataList is replaced, so the diff compares against the
            // previous contents.
            val oldList = adapter.dataList?.toList()
            adapter.dataList = it
            val oldListCount = oldList?.size ?: 0
            val diffCallback = when {
                it.isEmpty() -> {
                    adapter.notifyItemRangeRemoved(0, oldListCount)
                    null
                }

                // When there was no previous data, a single range insert is enough; otherwise
                // DiffUtil compares items with equals.
                oldList.isNullOrEmpty() -> {
                    adapter.notifyItemRangeInserted(0, it.size)
                    null
                }

                else -> object : DiffUtil.Callback() {
                    override fun getOldListSize(): Int {
                        return oldListCount
                    }

                    override fun getNewListSize(): Int {
                        return it.size
                    }

                    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                        val oldBean = oldList[oldItemPosition]
                        val newBean = it[newItemPosition]
                        return oldBean == newBean
                    }

                    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                        val oldBean = oldList[oldItemPosition]
                        val newBean = it[newItemPosition]
                        return oldBean == newBean
                    }

                    override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any? {
                        val oldBean = oldList[oldItemPosition]
                        val newBean = it[newItemPosition]
                        return if (oldBean != newBean) {
                            newBean
                        } else {
                            null
                        }
                    }
                }
            }
            diffCallback?.let {
                // The diff is calculated on the calling thread.
                val diffResult = DiffUtil.calculateDiff(diffCallback)
                diffResult.dispatchUpdatesTo(adapter)
            }
        }
    }

    /**
     * 设置适配器，初始化监听
     *
     * @param life 生命周期
     * @param adapter 适配器
     * @param data 数据
     * @param preCount 预加载数量，null时使用默认
     * @param areItemSame 是否同一项数据
     * @param areContentSame 是否同一项的内容相同
     * @param changePayload 内容变化时的负载
     * @param skeletonAdapter 骨架Adapter，首次数据返回前显示
     * @param onStateChangeListener 状态变化监听
     */
    open fun <Data> setAdapter(
        life: LifecycleOwner?,
        adapter: BindingAdapter<Data>,
        data: LiveData<StateLiveData.State<PagerHelper<Data, Any>>>,
        preCount: Int? = null,
        areItemSame: (oldItem: Data, newItem: Data) -> Boolean = { oldItem: Data, newItem: Data -> oldItem == newItem },
        areContentSame: (oldItem: Data, newItem: Data) -> Boolean = { oldItem: Data, newItem: Data -> oldItem == newItem },
        changePayload: (oldItem: Data, newItem: Data) -> Any? = { _: Data, newItem: Data -> newItem },
        skeletonAdapter: RecyclerView.Adapter<*>? = null,
        onStateChangeListener: ((State) -> Unit)
    ): BindingAdapter<Data> {
        val lp = list.layoutParams
        // Fixed size is set only when the list has params and neither side is WRAP_CONTENT; the
        // list is added with MATCH_PARENT on both sides.
        if (null != lp && ViewGroup.LayoutParams.WRAP_CONTENT != lp.width && ViewGroup.LayoutParams.WRAP_CONTENT != lp.height) {
            list.setHasFixedSize(true)
        }
        // The listener is registered before any state can be dispatched by this binding.
        addOnStateChangeListener(onStateChangeListener)
        if (layoutManager == null) {
            layoutManager = LinearLayoutManager(context)
        }
        // When preCount is not given, the default is spanCount * 2 for grid managers and 2
        // otherwise. Example: a GridLayoutManager with 3 spans gives 6.
        val preCountOrDef = if (null != preCount) {
            preCount
        } else {
            when (layoutManager) {
                is GridLayoutManager -> {
                    (layoutManager as GridLayoutManager).spanCount * 2
                }

                is StaggeredGridLayoutManager -> {
                    (layoutManager as StaggeredGridLayoutManager).spanCount * 2
                }

                else -> {
                    2
                }
            }
        }
        // The returned listener is kept so that loadDataFinish can call it again after each page.
        val scrollListener = adapter.addOnScrollEndListener(list, preCountOrDef) {
            // Loading is entered only from Idle, and only when data gives null or a page with
            // hasNextPage.
            if (currentState == State.Idle && data.data?.takeIf { !it.hasNextPage } == null) {
                dispatchCurrentState(State.Loading)
            }
        }
        // The skeleton adapter stays attached until the first success, when the observer swaps in
        // the real adapter.
        if (null != skeletonAdapter) {
            list.adapter = skeletonAdapter
        } else {
            list.adapter = adapter
        }
        data.observeSuccess(life) { result ->
            if (adapter != list.adapter) {
                list.adapter = adapter
            }
            val isFirstPage = result.isFirstPage
            // When no view-tree lifecycle owner is found, the adapter is refreshed synchronously
            // instead.
            val scope = findViewTreeLifecycleOwner()?.lifecycleScope
            if (scope != null) {
                // 有生命周期时在协程中刷新数据
                scope.launch {
                    adapter.awaitRefreshPageList(result, areItemSame, areContentSame, changePayload)
                    // loadDataFinish runs only after the awaited refresh completes, so its empty
                    // check sees the new item count.
                    loadDataFinish(scrollListener, isFirstPage)
                }
            } else {
                adapter.refreshPageList(result, areItemSame, areContentSame, changePayload)
                loadDataFinish(scrollListener, isFirstPage)
            }
        }
        data.observeError(life) { error, _ ->
            stopRefresh()
            adapter.dataList = adapter.dataList
            // This counts whatever adapter is attached, which is the skeleton one if no success
            // has arrived yet; a null adapter counts as empty.
            val showError = list.adapter?.itemCount?.let {
                it <= 0
            } ?: true
            emptyHintTextView.visibility = if (showError) VISIBLE else GONE
            // The error message is shown only when no emptyHintText was configured.
            if (showError && emptyHintText.isNullOrBlank()) {
                emptyHintTextView.text = error.message
            }
        }
        return adapter
    }

    override fun onStartSelfConsumed(child: View, target: View, axes: Int, type: Int): Boolean {
        // 是否消耗了滑动事件，即为控件内正常的滑动
        isConsumeOnStart = selfConsumedX != 0 || selfConsumedY != 0
        if (currentState == State.Refreshing) {
            // 正在刷新中，不允许下拉
            return false
        }
        // A fling that starts while the list is already displaced is refused.
        if (type == ViewCompat.TYPE_NON_TOUCH && isConsumeOnStart) {
            // 由子控件的滑动引发的嵌套滑动事件，子控件处于滑动中，强制不允许开始相应的滑动
            return false
        }
        return super.onStartSelfConsumed(child, target, axes, type)
    }

    override fun onSelfConsumedUpdate(
        lastTotalX: Int,
        totalX: Int,
        lastTotalY: Int,
        totalY: Int,
        target: View,
        type: Int,
        byAnim: Boolean
    ) {
        // The base class listener hears every update first, including updates driven by animation.
        onSelfConsumedUpdateListener?.invoke(lastTotalX, totalX, lastTotalY, totalY, target, type, byAnim)
        val moveX = getRealTotal(totalX, type)
        val moveY = getRealTotal(totalY, type)
        // When this is false the ring keeps its current scale while the list still moves, for
        // example during Refreshing.
        val allowFling = supportRefresh && currentState != State.Refreshing
                && (isConsumeOnStart || type != ViewCompat.TYPE_NON_TOUCH)
        moveRcv(moveX, moveY, allowFling)
    }

    private fun getRealTotal(total: Int, type: Int): Float {
        // The total is negated and then scaled by slidingScale. Example: totalY -200 with scale
        // 0.4 gives a translation of 80.
        var total = -total.toFloat()
        // For a fling that began with the list at rest, the ring is hidden and the raw travel is
        // clamped to (pullRefreshValue - marginEnd) * flingOverScale before scaling. Example: (350
        // - 40) * 0.5 = 155 raw, which gives at most 62 of translation; stopNestedScroll then ends
        // the fling.
        if (type == ViewCompat.TYPE_NON_TOUCH && !isConsumeOnStart) {
            progressIndicator.visibility = View.INVISIBLE
            // 惯性越界禁止过量的越过
            ((pullRefreshValue - progressIndicatorMarginEnd) * flingOverScale).let {
                if (total > it) {
                    total = it
                    list.stopNestedScroll(type)
                }
                if (total < -it) {
                    total = -it
                    list.stopNestedScroll(type)
                }
            }
        } else {
            progressIndicator.visibility = View.VISIBLE
        }
        return total * slidingScale
    }

    override fun onStopSelfConsumed(target: View, type: Int) {
        // On release, the list settles at the refresh point and enters Refreshing if refresh is
        // supported and it is either already refreshing or the ring reached max; otherwise it
        // returns to 0 and Idle.
        if (supportRefresh && // 支持下拉刷新
            (currentState == State.Refreshing // 正在刷新
                    || progressIndicator.progress >= progressIndicator.max) // 进度指示器已满
        ) {
            smoothScrollToEnd(-pullRefreshValue, target = target, type = type) {
                dispatchCurrentState(State.Refreshing)
            }
        } else {
            smoothScrollToEnd(0, target = target, type = type) {
                dispatchCurrentState(State.Idle)
            }
        }
    }

    private fun moveRcv(moveX: Float, moveY: Float, enableProgress: Boolean) {
        val moveOff: Float
        if (isOrientationHorizontal) {
            list.translationX = moveX
            progressIndicator.pivotX = 0f
            progressIndicator.pivotY = progressIndicatorWidth / 2f
            moveOff = moveX
        } else {
            list.translationY = moveY
            progressIndicator.pivotX = progressIndicatorWidth / 2f
            progressIndicator.pivotY = 0f
            moveOff = moveY

        }
        // Progress counts only the offset beyond marginStart, measured against width plus
        // marginEnd. Example: margin 40, width 60, offset 90 gives 50/100 = 0.5; offset 140, the
        // refresh rest point, gives exactly full.
        val indicatorProgress = moveOff - progressIndicatorMarginStart
        val indicatorProgressMax = progressIndicatorWidth + progressIndicatorMarginEnd
        val scale = min(1f, indicatorProgress / indicatorProgressMax).coerceAtLeast(0f)
        // Progress is always updated, even when scaling is skipped, so onStopSelfConsumed can test
        // for a full ring.
        progressIndicator.progress = (progressIndicator.max * scale).roundToInt()
        if (enableProgress) {
            progressIndicator.scaleX = scale
            progressIndicator.scaleY = scale
        }
    }

    /**
     * 直接刷新
     */
    fun startRefresh(anim: Boolean = true) {
        if (currentState == State.Refreshing) {
            return
        }
        // Without refresh support, the state flips straight to Refreshing with no animation, so
        // listeners can still react.
        if (!supportRefresh) {
            dispatchCurrentState(State.Refreshing)
            return
        }
        // Posting defers the animation until after pending work on the main thread, giving a
        // layout pass the chance to set the ring width used by pullRefreshValue.
        progressIndicator.post {
            smoothScrollToEnd(-pullRefreshValue, if (anim) 320L else 0L) {
                dispatchCurrentState(State.Refreshing)
            }
        }
    }

    /**
     * 停止刷新
     */
    open fun stopRefresh() {
        // Idle is dispatched at once so that Loading can be entered again right away; the second
        // dispatch at the end of the animation does nothing unless the state changed in between.
        dispatchCurrentState(State.Idle)
        smoothScrollToEnd(0) {
            dispatchCurrentState(State.Idle)
        }
    }

    /**
     * 获取当前状态
     */
    open val currentState: State
        get() = _currentState

    private fun dispatchCurrentState(newState: State): Boolean {
        // An unchanged state returns false and notifies no one.
        if (currentState == newState) {
            return false
        }
        _currentState = newState
        onStateChangeListenerList.forEach {
            // Listeners see the new state before the ring is switched.
            it.invoke(currentState)
        }
        // The ring spins only while Refreshing, and every other state resets its progress to 0.
        progressIndicator.isIndeterminate = newState == State.Refreshing
        if (newState != State.Refreshing) {
            progressIndicator.progress = 0
        }
        return true
    }

    /**
     * 添加刷新监听
     */
    open fun addOnStateChangeListener(listener: ((State) -> Unit)?) {
        listener ?: return
        // Duplicates are detected with equals, which for lambdas usually means the same instance.
        if (!onStateChangeListenerList.contains(listener)) {
            onStateChangeListenerList.add(listener)
        }
    }

    /**
     * 取消刷新监听
     */
    open fun removeOnStateChangeListener(listener: ((State) -> Unit)?) {
        listener ?: return
        onStateChangeListenerList.remove(listener)
    }

    private fun smoothScrollToEnd(
        end: Int,
        duration: Long = 320,
        target: View = list,
        type: Int = ViewCompat.TYPE_TOUCH,
        doOnEnd: ((Animator) -> Unit)
    ) {
        // The target is applied only on the orientation's axis, and the cross axis goes to 0.
        val endX = if (isOrientationHorizontal) end else 0
        val endY = if (isOrientationHorizontal) 0 else end
        animToFinish(target, type, endX = endX, endY = endY) {
            it.addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {
                    // The end callback fires only when the consumed offset actually reached the
                    // target, so an animation cut short does not change the state.
                    if (endX == selfConsumedX && endY == selfConsumedY) {
                        doOnEnd.invoke(animation)
                    }
                }

                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationStart(animation: Animator) {}
            })
            it.duration = duration
            it.start()
        }
    }

    private fun loadDataFinish(scrollListener: RecyclerView.OnScrollListener, isFirstPage: Boolean) {
        // Any refresh animation is stopped and the state returns to Idle before the list is
        // repositioned.
        stopRefresh()
        if (isFirstPage) {
            (layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(0, 0)
                ?: list.scrollToPosition(0)
        }
        // The scroll-end listener is called with zero deltas right after the data changes, without
        // needing a real user scroll.
        scrollListener.onScrolled(list, 0, 0)
        val showEmpty = list.adapter?.itemCount?.let {
            it <= 0
        } ?: true
        emptyHintTextView.visibility = if (showEmpty) VISIBLE else GONE
        // This resets the hint to the configured text, replacing any error message.
        emptyHintTextView.text = emptyHintText
    }

}
