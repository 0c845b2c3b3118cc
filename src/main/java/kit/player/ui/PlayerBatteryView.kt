/*
 * Draws the battery level as "N%" text followed by a rounded battery outline, an inner fill sized
 * to the level and a small cap. Setting battery redraws the view. While attached to a window, a
 * broadcast receiver feeds the device battery percentage into battery. onMeasure adds the text
 * width to a default body size so wrap_content fits both.
 */
package kit.player.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.annotation.IntRange
import kit.ext.dp
import kit.ext.getDrawTextWith
import kit.ext.getTextCenterX
import kit.ext.getTextCenterY
import kit.ext.registerReceiverBattery
import kit.ext.sp

open class PlayerBatteryView : View {
    /**
     * 默认的宽度
     */
    private var defaultWidthSize: Int = dp(24)

    /**
     * 默认的高度
     */
    private var defaultHeightSize: Int = dp(12)

    /**
     * 描边宽度
     */
    private var strokeWidth: Float = dp(1.5f)

    /**
     * 电池帽尺寸
     */
    private var capWidth: Int = dp(0)
    /**
     * The cap is centred vertically on the body. With capWidth at 0, its rect spans only half a
     * stroke past the body's right edge.
     */
    private var capHeight: Int = dp(6)


    /**
     * 电池与边线的距离
     */
    private var batterySpace: Float = dp(2f)

    /**
     * 电池文字与电池图标的间距
     */
    private var batteryTextSpace: Int = dp(2)

    /**
     * 电池图标的颜色
     */
    var batteryColor: Int = Color.WHITE

    /**
     * 电量不高于20%时的颜色
     */
    var lowBatteryColor: Int = Color.RED

    /**
     * 画笔对象
     */
    private val paint: Paint = Paint().apply {
        isAntiAlias = true
        strokeWidth = this@PlayerBatteryView.strokeWidth
        strokeCap = Paint.Cap.ROUND
    }

    /**
     * 圆角大小
     */
    var roundSize = dp(2f)

    /**
     * 电池电量
     */
    @IntRange(from = 0, to = 100)
    var battery: Int = 100
        set(value) {
            // There is no clamping; the IntRange annotation only informs lint, so the fill width
            // scales with any value.
            field = value
            invalidate()
        }

    /**
     * 文字尺寸
     */
    var textSize: Float = sp(14f)

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width: Int
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val widthModeSize = MeasureSpec.getSize(widthMeasureSpec)
        // Only EXACTLY uses the given size. AT_MOST and UNSPECIFIED both use the content size,
        // e.g. at density 3: 72 + text 30 + 2 × 4.5 stroke = 111 px.
        if (widthMode == MeasureSpec.EXACTLY) width = widthModeSize
        else {
            // getDrawTextWith measures with the paint, so textSize must be set first.
            paint.textSize = textSize
            width =
                (defaultWidthSize + paint.getDrawTextWith(getBatteryText()) + (strokeWidth * 2)).toInt()
        }
        val height: Int
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        val heightModeSize = MeasureSpec.getSize(heightMeasureSpec)
        if (heightMode == MeasureSpec.EXACTLY) height = heightModeSize
        else height = (defaultHeightSize + (strokeWidth * 2)).toInt()
        setMeasuredDimension(width, height)
    }

    private var batteryReceiver: BroadcastReceiver? = null

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The receiver is kept so onDetachedFromWindow can unregister it.
        batteryReceiver = context.registerReceiverBattery { battery = it.batteryPct }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        this.batteryReceiver?.let { context.unregisterReceiver(it) }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        paint.textSize = textSize
        paint.strokeWidth = strokeWidth
        // Content size without padding. The drawing code adds paddingStart and paddingTop back
        // when it places things.
        val width = this.width - paddingStart - paddingEnd.toFloat()
        val height = this.height - paddingTop - paddingBottom.toFloat()

        //绘制百分比
        val text = getBatteryText()
        val textWidth = paint.getDrawTextWith(text)
        paint.style = Paint.Style.FILL
        paint.color = batteryColor
        // Every later x coordinate chains from textStart + textWidth, so the battery always
        // follows the text.
        val textStart = (paint.getTextCenterX(textWidth, text) / 2 + paddingStart)
        canvas.drawText(text, textStart, paint.getTextCenterY(height), paint)

        // 绘制电池
        paint.style = Paint.Style.STROKE
        paint.color = batteryColor
        // The space left after the text, gap, cap and three strokes. Example: content 120, text
        // 40, gap 6, cap 0 and stroke 4.5 give 60.5.
        val batteryWidth =
            width - textWidth - batteryTextSpace.toFloat() - capWidth.toFloat() - strokeWidth * 3
        canvas.drawRoundRect(
            textStart + textWidth + batteryTextSpace + strokeWidth,
            paddingTop + strokeWidth,
            textStart + textWidth + batteryTextSpace + strokeWidth + batteryWidth,
            paddingTop + height - strokeWidth,
            roundSize,
            roundSize,
            paint
        )
        //绘制内电
        paint.style = Paint.Style.FILL_AND_STROKE
        // At 20% or below, both the fill and the stroke of the inner bar use lowBatteryColor.
        paint.color = if (battery <= 20) lowBatteryColor else batteryColor
        // Example: batteryWidth 40, batterySpace 2 and stroke 1.5 give 34.5, so at 50% the fill
        // spans 17.25.
        val batteryValue = batteryWidth - batterySpace - batterySpace - strokeWidth
        // The fill is inset from the outline by batterySpace plus the stroke. Its right edge grows
        // in proportion to battery / 100.
        canvas.drawRect(
            textStart + textWidth + batteryTextSpace + strokeWidth + batterySpace + strokeWidth,
            paddingTop + batterySpace + strokeWidth * 2,
            textStart + textWidth + batteryTextSpace + strokeWidth + batterySpace + (batteryValue * (battery / 100F)),
            paddingTop + height - batterySpace - strokeWidth * 2,
            paint
        )

        //绘制电池帽
        paint.color = batteryColor
        // Example: content height 36 and capHeight 18 put the cap top at paddingTop + 9.
        val top = paddingTop + ((height - capHeight) / 2f)
        canvas.drawRect(
            textStart + textWidth + batteryTextSpace + strokeWidth + batteryWidth + (strokeWidth / 2),
            top,
            textStart + textWidth + batteryTextSpace + strokeWidth + batteryWidth + strokeWidth + capWidth,
            top + capHeight,
            paint
        )
    }

    /**
     * Used by both onMeasure and onDraw, so the measured and drawn text match, e.g. "85%".
     */
    private fun getBatteryText(): String = "$battery%"
}
