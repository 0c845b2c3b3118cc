/*
 * Extension helpers for fragments, activities and FragmentManagers. They convert dp and sp through
 * Resources, inflate layouts off the main thread into a placeholder FrameLayout, open
 * FragmentContainerActivity for a fragment class, walk the parent-fragment chain and show
 * fragments by tag. The Fragment and AppCompatActivity overloads of showDialogFragment pass their
 * child or support manager to the FragmentManager version. That version records each successfully
 * shown fragment in showedDialogFragmentMap by tag and drops it on destroy, so uniqueTag calls can
 * reuse it.
 */
package kit.ext

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.OnBackPressedCallback
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity
import androidx.asynclayoutinflater.view.AsyncLayoutInflater
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kit.activity.FragmentContainerActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/*Dp*/

fun <T : Number> Fragment.dp(dp: T): T = resources.dp(dp)

/*Sp*/

fun <T : Number> Fragment.sp(sp: T): T = resources.sp(sp)


/*异步创建View*/

fun Fragment.createViewAsync(container: ViewGroup?, @LayoutRes layoutResId: Int, onComplete: ((View) -> Unit)? = null): View {
    // The wrapper is returned at once and stays empty until inflation finishes. Then the inflated
    // view is added and the wrapper copies its layoutParams, so it sizes like the layout root
    // would.
    val parent = FrameLayout(requireContext())
    AsyncLayoutInflater(requireContext()).inflate(layoutResId, container) { view, _, _ ->
        parent.layoutParams = view.layoutParams
        parent.addView(view)
        onComplete?.invoke(view)
    }
    return parent
}


/*Fragment容器*/

inline fun <reified T : Fragment> Fragment.startFragmentContainer(arguments: Bundle? = null, noinline intentBlock: (Intent) -> Unit = {
    startActivity(it)
}) {
    val intent = Intent(requireContext(), FragmentContainerActivity::class.java)
    // The Class object goes in as a Serializable extra.
    intent.putExtra("KEY_FRAGMENT_CLS_NAME", T::class.java)
    if (arguments != null) {
        intent.putExtra("KEY_FRAGMENT_ARGUMENTS", arguments)
    }
    // By default the activity is started directly. A custom block can change the intent or launch
    // it some other way.
    intentBlock(intent)
}

/*获取父fragment*/

infix fun <T> Fragment.parentFragment(parentClass: Class<T>): T? {
    // Only an exact class match counts, not subclasses. The search returns null once it passes the
    // top fragment.
    if (this::class.java == parentClass) return this as T
    return parentFragment?.parentFragment(parentClass)
}

/**
 * Shared by every FragmentManager. An entry is removed only when the same fragment it points to is
 * destroyed.
 */
val showedDialogFragmentMap = HashMap<String, Any>()

/**
 * 显示DialogFragment（或普通Fragment），uniqueTag为true时复用同tag且尚未保存状态的Fragment
 */
inline fun <reified T : Fragment> FragmentManager.showDialogFragment(
    bundle: Bundle? = null,//传递的参数
    tag: String = T::class.java.name,//tag，由TAG参数决定返回的fragment
    uniqueTag: Boolean = false,//Fragment标签是否唯一
    //newInstance of callback
    newInstanceBlock: (Class<T>) -> T = {
        T::class.java.getConstructor().newInstance()
    },
    noinline block: CoroutineScope.(T) -> Unit = { }
): T {
    // After state is saved, nothing is shown. The caller gets a new, unattached instance with no
    // arguments, and the block never runs.
    if (this.isDestroyed || this.isStateSaved) {
        return newInstanceBlock(T::class.java)
    } else {
        if (uniqueTag) {
            // The map is checked first because commit() is asynchronous. A fragment shown a moment
            // ago may not be findable by tag yet.
            val fragment: Any? = (showedDialogFragmentMap[tag] ?: this.findFragmentByTag(tag))
            if (fragment is T && !fragment.isStateSaved) {//相对应的tag 在管理类中能找到  并且还没有标记为remove
                // Arguments are replaced even when bundle is null.
                fragment.arguments = bundle
                fragment.lifecycleScope.launch {
                    // Each reuse starts another coroutine, and earlier ones keep running. The
                    // block runs again every time the fragment comes back to STARTED.
                    fragment.repeatOnLifecycle(Lifecycle.State.STARTED) {
                        block(fragment)
                    }
                }
                return fragment
            }
        }

        val dialogFragment = newInstanceBlock(T::class.java)

        bundle?.also {
            dialogFragment.arguments = it
        }

        dialogFragment.lifecycleScope.launch {
            dialogFragment.repeatOnLifecycle(Lifecycle.State.STARTED) {
                block(dialogFragment)
            }
        }

        dialogFragment.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                // The two-argument remove leaves a newer fragment that took the same tag
                // untouched.
                super.onDestroy(owner)
                //只有tag和fragment都相同时才会remove
                showedDialogFragmentMap.remove(tag, dialogFragment)
            }
        })

        // Errors such as IllegalStateException from show or commit are only printed. The instance
        // is still returned but is not recorded.
        dialogFragment.runCatching {
            if (this is DialogFragment) {
                this.show(
                    this@showDialogFragment,
                    tag
                )
            } else {
                // Plain fragments are added without a container, as headless fragments.
                this@showDialogFragment.beginTransaction()
                    .add(this, tag)
                    .commit()
            }
        }.onFailure {
            it.printStackTrace()
        }.onSuccess {
            //成功后才会添加
            //将fragment与tag添加到hashmap内
            showedDialogFragmentMap[tag] = dialogFragment
        }

        return dialogFragment
    }
}

//子Fragment通过childFragmentManager显示DialogFragment
inline fun <reified T : Fragment> Fragment.showDialogFragment(
    bundle: Bundle? = null,
    tag: String = T::class.java.name,
    uniqueTag: Boolean = false,
    newInstanceBlock: (Class<T>) -> T = {
        T::class.java.getConstructor().newInstance()
    },
    noinline block: CoroutineScope.(T) -> Unit = { }
): T {
    val fragmentManager = this.childFragmentManager

    return fragmentManager.showDialogFragment(
        bundle,
        tag,
        uniqueTag,
        newInstanceBlock,
        block
    )
}

//activity中通过supportFragmentManager显示DialogFragment
inline fun <reified T : Fragment> AppCompatActivity.showDialogFragment(
    bundle: Bundle? = null,
    tag: String = T::class.java.name,
    uniqueTag: Boolean = false,
    newInstanceBlock: (Class<T>) -> T = {
        T::class.java.getConstructor().newInstance()
    },
    noinline block: CoroutineScope.(T) -> Unit = { }
): T {
    val fragmentManager = this.supportFragmentManager

    return fragmentManager.showDialogFragment(
        bundle,
        tag,
        uniqueTag,
        newInstanceBlock,
        block
    )
}

/**
 * The callback is registered with the host activity, not tied to this fragment's lifecycle.
 */
fun Fragment.addBackPressed(black: () -> Unit): OnBackPressedCallback {
    return requireActivity().addBackPressed(black)
}
