package kit.ext

import android.view.View
import kit.KitConfig

/**
 * Drops clicks that come within doubleClickSpaceMills of the last accepted one and forwards the
 * rest to onSingleClick.
 */
interface CompatClickListener : View.OnClickListener {
    val doubleClickSpaceMills: Long get() = KitConfig.doubleClickSpaceMills

    override fun onClick(v: View?) {
        // With a 500 ms gap, clicks at 1000 and 1300 let only the first through.
        if (millisFromPowerOn - lastClickTime < doubleClickSpaceMills) {
            return
        }
        lastClickTime = millisFromPowerOn
        v?.let {
            onSingleClick(it)
        }
    }

    fun onSingleClick(view: View) {

    }

    companion object {
        /**
         * Companion state is shared by every implementation, so an accepted click on any view
         * suppresses quick clicks on all others.
         */
        private var lastClickTime: Long = 0
    }
}
