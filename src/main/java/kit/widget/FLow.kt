/*
 * Lays out its children with one ConstraintLayout Flow helper. After XML inflation it adopts a
 * Flow declared in the layout or builds a default one, then points it at every other child by id.
 * setViews replaces all children from code and re-points the Flow at the new ids. The flow getter
 * creates the default Flow lazily and caches it in flowView, so the gap, align, orientation and
 * bias setters all configure that same helper.
 */
package kit.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.constraintlayout.helper.widget.Flow
import androidx.core.view.children
import kit.ext.dp
import kotlin.collections.List

open class FLow : Constraint {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
            super(context, attrs, defStyleAttr)
    override fun onFinishInflate() {
        super.onFinishInflate()
        checkXmlLayout()
    }
    override fun onViewAdded(child: View?) {
        // Flow references children by id, so any child still without one gets a generated id.
        if (child?.id == View.NO_ID) child.id = View.generateViewId()
        super.onViewAdded(child)
    }
    /**
     * Holds the Flow in use, either one found among the XML children or the one built by the flow
     * getter; if several Flows are inflated, the last one seen wins.
     */
    private var flowView: Flow? = null
    // Reuses a Flow declared in XML and references every other child
    private fun checkXmlLayout() {
        val ids = mutableListOf<Int>()
        children.forEach { if (it is Flow) flowView = it else ids.add(it.id) }
        setReferencedIds(ids)
    }
    private fun setReferencedIds(ids: List<Int>) {
        flow.apply {
            // The Flow is added only when it has no parent, so repeated calls don't add it twice,
            // and after setViews has removed it, it is attached again.
            if (parent == null) this@FLow.addView(this)
            referencedIds = ids.toIntArray()
        }
    }
    open val flow: Flow
        get() = flowView ?: Flow(context).apply {
            setHorizontalAlign(Flow.HORIZONTAL_ALIGN_START)
            setVerticalAlign(Flow.VERTICAL_ALIGN_TOP)
            setHorizontalGap(dp(8))
            setVerticalGap(dp(8))
            setHorizontalStyle(Flow.CHAIN_PACKED)
            setVerticalStyle(Flow.CHAIN_PACKED)
            setHorizontalBias(0F)
            setWrapMode(Flow.WRAP_CHAIN)
        }.also { flowView = it }
    open fun setViews(views: List<View?>?) {
        // This also detaches the Flow, which setReferencedIds later re-adds because its parent is
        // then null.
        removeAllViews()
        val ids = mutableListOf<Int>()
        views?.forEach {
            if (it == null) return@forEach
            if (it.id == View.NO_ID) it.id = View.generateViewId()
            addView(it)
            ids.add(it.id)
        } ?: return
        setReferencedIds(ids)
    }
    open fun setHorizontalGap(gap: Int) { flow.setHorizontalGap(gap) }
    open fun setVerticalGap(gap: Int) { flow.setVerticalGap(gap) }
    open fun setVerticalAlign(align: Int) { flow.setVerticalAlign(align) }
    open fun setHorizontalAlign(align: Int) { flow.setHorizontalAlign(align) }
    open fun setOrientation(orientation: Int) { flow.setOrientation(orientation) }
    open fun setHorizontalBias(bias: Float) { flow.setHorizontalBias(bias) }
    open fun setVerticalBias(bias: Float) { flow.setVerticalBias(bias) }
}
