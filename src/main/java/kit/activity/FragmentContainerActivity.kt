/*
 * Hosts a single fragment chosen at launch time. start builds an Intent that names the host
 * activity and carries the fragment's Class as a serializable extra, plus an optional arguments
 * Bundle. It then hands the Intent to intentBlock instead of launching it. During creation,
 * getUiType reads the class back, creates the fragment through its no-arg constructor and adds it
 * to a new FragmentContainerView. That container view is then returned as the content.
 */
package kit.activity

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentContainerView
import kit.ui.UiType

/**
 * <activity android:name=".FragmentContainerActivity"/>
 */
open class FragmentContainerActivity : KitActivity() {

    companion object {
        const val KEY_FRAGMENT_CLS_NAME = "KEY_FRAGMENT_CLS_NAME"
        const val KEY_FRAGMENT_ARGUMENTS = "KEY_FRAGMENT_ARGUMENTS"

        ///////////////////////////////////////////////////////////////////////////
        // 外部调用
        ///////////////////////////////////////////////////////////////////////////

        inline fun <reified F : Fragment, reified A : FragmentContainerActivity> start(
            context: Context,
            arguments: Bundle? = null,
            intentBlock: (Intent) -> Unit
        ) {
            val intent = Intent(context, A::class.java)
            // Class is Serializable, so the fragment type travels as the Class object itself and
            // not as its name.
            intent.putExtra(KEY_FRAGMENT_CLS_NAME, F::class.java)
            arguments?.let {
                intent.putExtra(KEY_FRAGMENT_ARGUMENTS, it)
            }
            // The intent is only built here; the caller's block decides whether and how to start
            // it.
            intentBlock(intent)
        }

    }

    val fragmentClass: Class<*>? by lazy {
        // API 33 added the typed getSerializableExtra; older versions use the untyped call, whose
        // cast throws when the extra is missing, whereas here null leads getUiType to return null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            intent.getSerializableExtra(KEY_FRAGMENT_CLS_NAME, Class::class.java)
        else
            intent.getSerializableExtra(KEY_FRAGMENT_CLS_NAME) as Class<*>
    }

    override fun getUiType(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): UiType? {

        val fragmentClass = fragmentClass
            ?: return null
        val fragmentContainer = FragmentContainerView(this)
        // add() targets a container by id, so the new view needs a generated unique id before the
        // transaction is built.
        fragmentContainer.id = View.generateViewId()

        // getConstructor throws unless the fragment class has a public no-arg constructor.
        val fragment = (fragmentClass.getConstructor().newInstance() as Fragment).also {
            it.arguments = intent.getBundleExtra(KEY_FRAGMENT_ARGUMENTS)
        }
        // The fragment is tagged with its class name; commitAllowingStateLoss does not throw if
        // the activity state was already saved.
        supportFragmentManager.beginTransaction()
            .add(fragmentContainer.id, fragment, fragmentClass.name)
            .commitAllowingStateLoss()

        return UiType.ViewInstance(fragmentContainer)
    }

}
