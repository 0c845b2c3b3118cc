/*
 * Adds back-press handling to dialogs and forwards dp and sp conversion to the dialog's context.
 */
package kit.ext

import android.app.Dialog
import androidx.activity.ComponentDialog
import androidx.activity.OnBackPressedCallback

fun ComponentDialog.addBackPressed(black: () -> Unit): OnBackPressedCallback =
    object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            black.invoke()
        }
    }.apply {
        // The dialog is the lifecycle owner, so the callback is dropped when the dialog is
        // destroyed.
        onBackPressedDispatcher.addCallback(this@addBackPressed, this)
    }

fun <Type : Number> Dialog.dp(dp: Type) = context.dp(dp)

fun <Type : Number> Dialog.sp(sp: Type) = context.sp(sp)
