/*
 * Context extension helpers, backed by a process-wide Application that must be assigned to
 * internalApp before app is read, or lateinit throws. They launch a fragment through
 * FragmentContainerActivity, convert dp/sp, find the hosting Activity and resolve external
 * directories and the version name.
 */
package kit.ext

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import java.io.File
import kit.activity.FragmentContainerActivity

@SuppressLint("StaticFieldLeak")
lateinit var internalApp: Application

val app get() = internalApp

inline fun <reified F : Fragment> Context.startFragmentContainer(
    arguments: Bundle? = null,
    intentBlock: Intent.() -> Unit = { startActivity(this) }
) {
    val intent = Intent(this, FragmentContainerActivity::class.java)
    // The Class object goes in as a Serializable extra.
    intent.putExtra("KEY_FRAGMENT_CLS_NAME", F::class.java)
    arguments?.also { intent.putExtra("KEY_FRAGMENT_ARGUMENTS", it) }
    // The default block starts the activity; a caller-supplied block replaces it and must launch
    // the intent itself.
    intent.intentBlock()
}

fun <Type : Number> Context.dp(dp: Type) = resources.dp(dp)

fun <Type : Number> Context.sp(dp: Type) = resources.sp(dp)

/**匹配宿主**/
fun Context.findActivity(): Activity {
    var findContext = this
    // Follows baseContext links, so a wrapper around an Activity resolves on the second pass;
    // reaching a non-wrapper throws.
    while (findContext is ContextWrapper) {
        if (findContext is Activity) {
            return findContext
        } else {
            val baseContext = findContext.baseContext
            if (baseContext == null) {
                throw IllegalArgumentException("Context $this not find Activity")
            } else {
                findContext = baseContext
            }
        }
    }
    throw IllegalArgumentException("Context $this not find Activity")
}

fun Context.createExternalFilesDir(type: String?, childPath: String?): File {
    val filesDir = getExternalFilesDir(type) ?: throw IllegalArgumentException("createExternalFilesDir is null for type:$type")
    // The child File is only built as a path, not created on disk.
    return if (childPath.isNullOrBlank()) filesDir else File(filesDir, childPath)
}

val Context.versionName: String?
    get() = packageManager.getPackageInfo(packageName, 0).versionName
