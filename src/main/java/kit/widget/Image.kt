/*
 * An image view whose corners can be shaped from XML or from code. The constructor reads
 * Image_isCircleImage and Image_imageRoundRadius, and each setter rebuilds the current
 * shapeAppearanceModel with new corner sizes, so its other shape settings carry over.
 */
package kit.widget

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.imageview.ShapeableImageView
import com.google.android.material.shape.AbsoluteCornerSize
import com.google.android.material.shape.RelativeCornerSize
import kit.R

open class Image : ShapeableImageView {
    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) :
            super(context, attrs, defStyle) {
        attrs?.let {
            val ta = context.obtainStyledAttributes(it, R.styleable.Image)
            val isCircle = ta.getBoolean(R.styleable.Image_isCircleImage, false)
            if (isCircle) setCircleImage() else {
                // The default of -1 means a missing attribute leaves the shape alone, while an
                // explicit 0 still applies and squares the corners; a circle flag overrides any
                // radius.
                val radius = ta.getDimension(R.styleable.Image_imageRoundRadius, -1F)
                if (radius >= 0) setRoundRadius(radius)
            }
            ta.recycle()
        }
    }

    open fun setCircleImage() {
        // Each corner is half the view's size, so a square view becomes a circle.
        shapeAppearanceModel = shapeAppearanceModel.toBuilder()
            .setAllCornerSizes(RelativeCornerSize(0.5f)).build()
    }

    open fun setRoundRadius(radius: Float) {
        shapeAppearanceModel = shapeAppearanceModel.toBuilder()
            .setAllCornerSizes(AbsoluteCornerSize(radius)).build()
    }

    open fun setRoundRadius(
        topLeft: Float,
        topRight: Float,
        bottomLeft: Float,
        bottomRight: Float
    ) {
        shapeAppearanceModel = shapeAppearanceModel.toBuilder()
            .setTopLeftCornerSize(topLeft)
            .setTopRightCornerSize(topRight)
            .setBottomLeftCornerSize(bottomLeft)
            .setBottomRightCornerSize(bottomRight)
            .build()
    }
}
