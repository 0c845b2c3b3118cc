/*
 * Shows a cancellable tip dialog whose optional title, hint and confirm label are kept in the
 * fragment arguments bundle, so they are still there when the dialog is recreated. initUi reads
 * those arguments, builds the styled text and gives both buttons a plain dismiss. The companion
 * show builds the bundle, shows the dialog, and attaches button handlers that report the choice to
 * the caller before closing.
 */
package kit.dialog

import android.os.Bundle
import android.view.WindowManager
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import kit.databinding.DialogFragmentTipsBinding
import kit.ext.TextSpan
import kit.ext.onClick
import kit.ext.setTextSpans
import kit.ext.showDialogFragment

class TipsDialogFragment : BindingDialogFragment<DialogFragmentTipsBinding>() {

    private val hintText: String?
        get() = arguments?.getString(KEY_HINT)

    private val titleText: String?
        get() = arguments?.getString(KEY_TITLE)

    private val sureText: String?
        get() = arguments?.getString(KEY_SURE_TEXT)

    override fun initUi(savedInstanceState: Bundle?) {
        super.initUi(savedInstanceState)
        dialog?.window?.apply {
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            // Dims the content behind on a scale from 0 (no dimming) to 1 (fully dark).
            setDimAmount(0.6f)
        }
        dialog?.setCancelable(true)
        dialog?.setCanceledOnTouchOutside(true)

        // When no confirm text is given, the label set in the layout stays.
        sureText?.apply { mBinding.tvOk.text = this }
        val spans = ArrayList<TextSpan>()
        // A title becomes a bold line of size 15, then an empty span whose 24dp line height
        // separates it from the hint; with no title, neither span is added.
        titleText?.apply {
            spans.add(
                TextSpan(
                    text = "${this}\n",
                    textSize = 15,
                    isBold = true
                )
            )
            spans.add(
                TextSpan(
                    text = "",
                    textSizeLineHeight = 24.dp
                )
            )
        }
        hintText?.apply { spans.add(TextSpan(this)) }
        mBinding.tvText.setTextSpans(spans)
        // A dialog recreated after a configuration change has lost the caller's handlers below, so
        // its buttons still close it.
        mBinding.tvOk.onClick { dismiss() }
        mBinding.tvCancel.onClick { dismiss() }
    }

    companion object {
        private const val KEY_HINT = "KEY_HINT"
        private const val KEY_TITLE = "KEY_TITLE"
        private const val KEY_SURE_TEXT = "KEY_SURE_TEXT"
        /**
         * dismiss gets true from the OK button and false from the cancel button.
         */
        fun show(
            fragment: Fragment,
            title: String?,
            hint: String?,
            sureText: String?,
            dismiss: (sure: Boolean) -> Unit
        ) {
            val args = bundleOf(
                KEY_HINT to hint,
                KEY_SURE_TEXT to sureText,
                KEY_TITLE to title,
            )
            fragment.showDialogFragment<TipsDialogFragment>(args) {
                // The callback runs before the dialog is closed, so the caller sees the choice
                // first.
                it.mBinding.tvOk.onClick { _ ->
                    dismiss(true)
                    it.dismiss()
                }
                it.mBinding.tvCancel.onClick { _ ->
                    dismiss(false)
                    it.dismiss()
                }
            }
        }
    }
}
