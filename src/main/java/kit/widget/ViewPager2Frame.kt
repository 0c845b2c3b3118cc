/*
 * Keeps touch gestures inside a nested ViewPager2 for the wrapped scrollable child or hands them
 * to the pager, judged during the intercept pass. The pager's axis comes from the xml attribute or
 * setter first, otherwise from the nearest ViewPager2 ancestor. ACTION_DOWN records the start
 * point and blocks ancestor interception. Each later ACTION_MOVE compares the scaled travel on
 * both axes and re-enables interception once the gesture leans toward the pager's axis. The view's
 * own intercept result is never changed; only the disallow flag sent up the parent chain is.
 */
package kit.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import androidx.viewpager2.widget.ViewPager2
import kit.R
import kit.ext.hadScrollToBottom
import kit.ext.hadScrollToEnd
import kit.ext.hadScrollToStart
import kit.ext.hadScrollToTop

open class ViewPager2Frame : Frame {

    /**
     * Walks up the parents on every read and yields null when no ViewPager2 ancestor exists.
     */
    private val parentViewPager: ViewPager2?
        get() {
            var p = parent as? View
            while (p!=null && p !is ViewPager2){
                p = p.parent as? View
            }
            return p as? ViewPager2
        }

    private var touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    /**
     * Origin set on ACTION_DOWN and used by each ACTION_MOVE to measure total travel, not the step
     * since the last event.
     */
    private var initialX = 0f
    private var initialY = 0f
    private var handleChildListener:((MotionEvent)->View?)? = null
    /**
     * Multiplies the travel along the pager's axis before the comparison, so values below 1 make
     * the child keep more diagonal gestures; 0 turns the handling off entirely.
     */
    var thresholdRatio = 0.5F
    /**
     * 父viewpager方向, 与包裹的子view处理事件无关, 通过xml属性或setter传入Int: View.VERTICAL Or View.HORIZONTAL
     */
    var parentViewOrientation:Int? = null

    constructor(context: Context):super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        checkAttributeSet(attrs)
    }
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        checkAttributeSet(attrs)
    }

    private fun checkAttributeSet(attrs: AttributeSet?){
        if (attrs==null)return
        val a = context.obtainStyledAttributes(attrs, R.styleable.ViewPager2Frame).apply {
            thresholdRatio = getFloat(R.styleable.ViewPager2Frame_thresholdRatio, thresholdRatio)
            // -1 marks the attribute as absent, which leaves the orientation null so the ancestor
            // lookup is used instead.
            getInt(R.styleable.ViewPager2Frame_parentViewOrientation, -1).takeIf { it!=-1 }?.let { parentViewOrientation = it }
        }
        a.recycle()
    }

    /**
     * 检查子View是否还可以处理滚动事件
     * 如果子View可以滚动的情况下就拦截事件
     */
    private fun canChildScroll(scrollView: View?) =
        scrollView != null && (!scrollView.hadScrollToStart() || !scrollView.hadScrollToEnd() || !scrollView.hadScrollToTop() || !scrollView.hadScrollToBottom())

    /**
     * 判断是否应该拦截事件
     * @param delta 滚动增量
     */
    private fun checkChildScroll(scrollView: View?, orientation:Int, delta:Float):Boolean{

        if (scrollView==null) return false

        // dir has the opposite sign to delta, e.g. delta -12 gives dir 1.
        val dir = -Math.signum(delta).toInt()

        return when(orientation){
            ViewPager2.ORIENTATION_HORIZONTAL->{
                /** 横向ViewPager2需要判断scrollView是否在左右方向可以接收处理事件, 负表示手指向左滑动 */
                (dir < 0 && !scrollView.hadScrollToEnd()) || (dir > 0 && !scrollView.hadScrollToStart())
            }
            ViewPager2.ORIENTATION_VERTICAL->{
                /** 纵向ViewPager2需要判断scrollView是否在上下方向可以接收处理事件, 负表示手指向上滑动 */
                (dir < 0 && !scrollView.hadScrollToBottom()) || (dir > 0 && !scrollView.hadScrollToStart())
            }
            else-> false
        }
    }

    private fun getCheckScrollChild(event:MotionEvent):View?{
        // A set listener's result is returned even when it is null, so getChildAt(0) is only the
        // fallback when no listener is set.
        handleChildListener?.let { return it.invoke(event) }
        return if (childCount>0) getChildAt(0) else null
    }

    /**
     * 获取需要处理的子View事件, 如未设置则使用getChildAt(0)
     */
    fun setOnGetHandleChildListener(l:((MotionEvent)->View?)?){
        handleChildListener = l
    }

    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        // Only sends the disallow flag upward; whether this view intercepts is left to super.
        handleInterceptTouchEvent(e)
        return super.onInterceptTouchEvent(e)
    }

    private fun handleInterceptTouchEvent(e: MotionEvent) {
        if(thresholdRatio == 0F) return
        val scrollView = getCheckScrollChild(e) ?: return

        // A child already at all four edges cannot scroll, so the ancestors keep their normal
        // interception.
        if (!canChildScroll(scrollView)) return

        val orientation = parentViewOrientation ?: parentViewPager?.orientation ?: return

        when(e.action){
            MotionEvent.ACTION_DOWN->{
                initialX = e.x
                initialY = e.y
                // Blocks every ancestor from intercepting until a later move decides otherwise.
                parent.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE->{
                val dx = e.x - initialX
                val dy = e.y - initialY

                val isVpHorizontal = orientation == ViewPager2.ORIENTATION_HORIZONTAL

                // Horizontal pager with ratio 0.5, dx 30, dy 20: scaledDx 15 and scaledDy 20, so
                // the child keeps the gesture.
                val scaledDx = Math.abs(dx) * if (isVpHorizontal) thresholdRatio else 1f
                val scaledDy = Math.abs(dy) * if (isVpHorizontal) 1f else thresholdRatio

                // Below the touch slop on both axes nothing changes, so the ACTION_DOWN block
                // stays in force.
                if (scaledDx > touchSlop || scaledDy > touchSlop) {
                    if (isVpHorizontal) {
                        // True keeps the gesture with the child; false lets the pager take it.
                        parent.requestDisallowInterceptTouchEvent(scaledDy > scaledDx)
                    } else {
                        parent.requestDisallowInterceptTouchEvent(scaledDx > scaledDy)
                    }
                }
            }
        }
    }
}
