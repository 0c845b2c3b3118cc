/*
 * Extensions over LiveData that holds State values (Running, Error, Success) read the current
 * state and its payload, set values from any thread, and register observers that react to only one
 * kind of state. Most observe helpers return a Pair of the LiveData and its Observer, so a caller
 * can register later with addObserveForever and unregister with removeObserve. For paging,
 * updatePageHelper and clearPageList fetch the current PagerHelper, or build a new one, change it
 * and hand it back for the caller to post. refreshPageList flattens the loaded pages into one
 * list, swaps it into the adapter and notifies rows through range calls or DiffUtil.
 * awaitRefreshPageList does the same, merging pages off the main thread and touching the adapter
 * only on it.
 */
package kit.ext

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DiffUtil
import kit.livedata.PagerHelper
import kit.livedata.StateLiveData
import kit.livedata.StateLiveData.State
import kit.recyclerview.BindingAdapter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 获取状态类LiveData的state值
 * @receiver LiveData<State<D>>
 * @return State<D>?
 */
val <D> LiveData<State<D>>.state: State<D>?
    get() = value

/**
 * 获取状态类LiveData的数据
 * @receiver LiveData<State<D>>
 * @return D?
 */
val <D> LiveData<State<D>>.data: D?
    get() = when (val state = this.state) {
        is State.Error -> state.data
        is State.Running -> state.data
        is State.Success -> state.data
        // With no value set yet there is no state, so data is null; Error and Running carry data
        // too, so a non-null result does not mean the last load succeeded.
        null -> null
    }

/**
 * 当前状态是否是Running
 * @receiver LiveData<State<D>>
 * @return Boolean
 */
fun <D> LiveData<State<D>>.isRunningState(): Boolean {
    return this.state is State.Running
}

/**
 * 当前状态是否是Error
 * @receiver LiveData<State<D>>
 * @return Boolean
 */
fun <D> LiveData<State<D>>.isErrorState(): Boolean {
    return this.state is State.Error
}

/**
 * 当前状态是否是Success
 * @receiver LiveData<State<D>>
 * @return Boolean
 */
fun <D> LiveData<State<D>>.isSuccessState(): Boolean {
    return this.state is State.Success
}

/**
 * 安全替换值
 * @param value T?
 */
infix fun <T> MutableLiveData<T>.safeSet(value: T?) {
    // setValue must run on the main thread, so other threads go through postValue, which delivers
    // later on the main thread; a read right after a background call may still see the old value,
    // and several posts before delivery keep only the last.
    if (isMainThread()) {
        this.value = value
    } else {
        this.postValue(value)
    }
}

/**
 * 缓存一个observer或是直接添加
 * @receiver Data
 * @param life LifecycleOwner?
 * @param observer Observer<T>
 * @return Pair<Data, Observer<T>>
 */
fun <T, Data : LiveData<T>> Data.observeData(
    life: LifecycleOwner?,
    isObserver: Boolean = true,
    observer: Observer<T>
): Pair<Data, Observer<T>> {
    // When isObserver is false nothing is registered and only the pair is returned;
    // createObserveForever relies on this so that registration can happen later.
    if (isObserver) {
        // A null owner means observeForever, which is never removed automatically; the caller must
        // call removeObserve on the returned pair.
        if (life == null) {
            this.observeForever(observer)
        } else {
            this.observe(life, observer)
        }
    }
    return Pair(this, observer)
}

/**
 * Builds the pair without registering it; pass it to addObserveForever to start and removeObserve
 * to stop.
 */
fun <T, Data : LiveData<T>> Data.createObserveForever(observer: Observer<T>) =
    this.observeData(null, false, observer)

fun <T, Data : LiveData<T>> Pair<Data, Observer<T>>.addObserveForever() {
    this.first.observeForever(this.second)
}

/**
 * removeObserver works whichever way the observer was registered, forever or with an owner.
 */
fun <T, Data : LiveData<T>> Pair<Data, Observer<T>>.removeObserve() {
    this.first.removeObserver(this.second)
}

/**
 * 观察数据，block 返回 true 之后就取消观察
 * @receiver LiveData<D>
 * @param life LifecycleOwner?
 * @param block Function1<D, Boolean>
 * @return Observer<D>
 */
inline fun <reified D> LiveData<D>.observeOnce(
    life: LifecycleOwner?,
    noinline block: (D) -> Boolean
): Observer<D> {
    // Declared as a nullable var first so the lambda can refer to its own observer and remove
    // itself.
    var observer: Observer<D>? = null
    // Once block has returned true, any later delivery that still reaches this observer skips
    // block and only repeats the removal, so block never runs again.
    var isRemoveObserver = false
    observer = Observer<D> { state ->
        if (isRemoveObserver) {
            observer?.apply { this@observeOnce.removeObserver(this) }
        } else {
            val isRemove = block(state)
            if (isRemove) {
                isRemoveObserver = true
                observer?.apply { this@observeOnce.removeObserver(this) }
            }
        }
    }
    // With an owner the observer is also dropped when that lifecycle is destroyed; the returned
    // observer lets the caller remove it before block ever returns true.
    if (life == null) {
        this.observeForever(observer)
    } else {
        this.observe(life, observer)
    }
    return observer
}

/**
 * 观察状态为Success时的回调
 * @receiver LiveData<Data>
 * @param life LifecycleOwner?
 * @param isObserver Boolean
 * @param block Function1<T, Unit>
 * @return Pair<Data, Observer<State<T>>>
 */
fun <T, Data : LiveData<State<T>>> Data.observeSuccess(
    life: LifecycleOwner?,
    isObserver: Boolean = true,
    block: (T) -> Unit
): Pair<Data, Observer<State<T>>> {
    // Running and Error values are ignored; block receives the Success payload only.
    val observer = Observer<State<T>> { state ->
        if (state is State.Success) {
            block(state.data)
        }
    }
    if (isObserver) {
        if (life == null) {
            this.observeForever(observer)
        } else {
            this.observe(life, observer)
        }
    }
    return Pair(this, observer)
}

/**
 * 观察状态为Error时的回调
 * @receiver LiveData<Data>
 * @param life LifecycleOwner?
 * @param isObserver Boolean
 * @param block Function2<Throwable, T?, Unit>
 * @return Pair<Data, Observer<State<T>>>
 */
fun <T, Data : LiveData<State<T>>> Data.observeError(
    life: LifecycleOwner?,
    isObserver: Boolean = true,
    block: (Throwable, T?) -> Unit
): Pair<Data, Observer<State<T>>> {
    // block gets the error together with whatever data the Error state carried, which may be null.
    val observer = Observer<State<T>> { state ->
        if (state is State.Error) {
            block(state.error, state.data)
        }
    }
    if (isObserver) {
        if (life == null) {
            this.observeForever(observer)
        } else {
            this.observe(life, observer)
        }
    }
    return Pair(this, observer)
}

/**
 * 观察状态为Running时的回调
 * @receiver LiveData<Data>
 * @param life LifecycleOwner?
 * @param isObserver Boolean
 * @param block Function1<T?, Unit>
 * @return Pair<Data, Observer<State<T>>>
 */
fun <T, Data : LiveData<State<T>>> Data.observeRunning(
    life: LifecycleOwner?,
    isObserver: Boolean = true,
    block: (T?) -> Unit
): Pair<Data, Observer<State<T>>> {
    // The Running payload is nullable, for example when no earlier data exists.
    val observer = Observer<State<T>> { state ->
        if (state is State.Running) {
            block(state.data)
        }
    }
    if (isObserver) {
        if (life == null) {
            this.observeForever(observer)
        } else {
            this.observe(life, observer)
        }
    }
    return Pair(this, observer)
}

// =====================================================================
// 分页刷新扩展
// =====================================================================

/** 以只读 LiveData 的形式返回自身 */
fun <T> LiveData<T>.asLiveData(): LiveData<T> = this

/**
 * 创建 PageHelper 的状态 LiveData
 */
fun <T, P, H : PagerHelper<T, P>> createPageHelperData(): StateLiveData<H> =
    StateLiveData()

/** 便捷创建 PageHelper 状态 LiveData */
fun <T> pageHelperData(): StateLiveData<PagerHelper<T, Any>> =
    createPageHelperData<T, Any, PagerHelper<T, Any>>()

/**
 * 更新分页数据的扩展函数
 */
inline fun <T, P, reified H : PagerHelper<T, P>> LiveData<State<H>>.updatePageHelper(
    pageIndex: Int,
    dataList: List<T>?,
    isFirstPage: Boolean,
    hasNextPage: Boolean,
    pageData: P? = null
): H {
    // If no state or no data exists, H is built through its public no-argument constructor, so H
    // must declare one or getConstructor throws; the LiveData itself is not updated, so the caller
    // must post the returned helper.
    val helper = this.data ?: H::class.java.getConstructor().newInstance()
    helper.updatePageValue(pageIndex, dataList, isFirstPage, hasNextPage, pageData)
    return helper
}

/** 清空 PagerHelper 所有缓存数据 */
inline fun <T, P, reified H : PagerHelper<T, P>> LiveData<State<H>>.clearPageList(): H {
    // Same lookup or creation as updatePageHelper, then every page is cleared; posting the result
    // is again left to the caller.
    val helper = this.data ?: H::class.java.getConstructor().newInstance()
    helper.clearPageValue()
    return helper
}

/**
 * 将 PagerHelper 的分页列表合并刷新到 Adapter
 */
inline fun <T, Helper : PagerHelper<T, *>> BindingAdapter<T>.refreshPageList(
    helper: Helper?,
    noinline itemsSame: (T, T) -> Boolean = { old, new -> old == new },
    noinline contentsSame: (T, T) -> Boolean = { old, new -> old == new },
    noinline changePayload: (T, T) -> Any? = { _, _ -> null },
) {
    val pageList = ArrayList<T>()
    // Only non-null pages whose index is at most currentPageIndex are appended, in the order
    // eachPageList supplies them; with currentPageIndex 1 and pages 0, 1 and 2 of 10 items each,
    // the merged list holds 20 items.
    helper?.eachPageList { index, list ->
        if (index <= helper.currentPageIndex && list != null) {
            pageList.addAll(list)
        }
    }
    // The old list is copied before dataList is replaced, so DiffUtil still compares against the
    // rows the adapter showed before.
    val oldList = dataList?.toList()
    dataList = pageList
    val oldListSize = oldList?.size ?: 0
    val newListSize = pageList.size

    val callback = when {
        // An empty new list removes every old row without a diff; if the old list was also empty
        // the removed range has length 0.
        pageList.isEmpty() -> {
            notifyItemRangeRemoved(0, oldListSize)
            null
        }
        // Nothing shown before, so every new row is simply inserted.
        oldList.isNullOrEmpty() -> {
            notifyItemRangeInserted(0, newListSize)
            null
        }
        else -> {
            // With the default lambdas both checks use equals, so an item whose fields changed
            // counts as a different item and is reported as a removal plus an insertion rather
            // than a change.
            object : DiffUtil.Callback() {
                override fun getOldListSize(): Int = oldListSize

                override fun getNewListSize(): Int = newListSize

                override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
                    itemsSame(oldList[oldItemPosition], pageList[newItemPosition])

                override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
                    contentsSame(oldList[oldItemPosition], pageList[newItemPosition])

                override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any? =
                    changePayload(oldList[oldItemPosition], pageList[newItemPosition])
            }
        }
    }

    callback?.apply {
        // The diff is computed on the calling thread and then applied to this adapter as insert,
        // remove, move and change notifications.
        val diffResult = DiffUtil.calculateDiff(this)
        diffResult.dispatchUpdatesTo(this@refreshPageList)
    }
}

// =====================================================================
// Suspend 版本（协程调用方直接使用）
// =====================================================================

/**
 * [refreshPageList] 的挂起版本，适用于协程场景：
 * 分页合并在 Dispatchers.IO 执行，DiffUtil 与 dispatchUpdatesTo 在 Dispatchers.Main 执行。
 * 调用方无需手动 withContext。
 */
suspend inline fun <T, Helper : PagerHelper<T, *>> BindingAdapter<T>.awaitRefreshPageList(
    helper: Helper?,
    noinline itemsSame: (T, T) -> Boolean,
    noinline contentsSame: (T, T) -> Boolean,
    noinline changePayload: (T, T) -> Any?,
) {
    // On the main thread the page merge is moved to Dispatchers.IO; on any other thread it runs in
    // place, since that thread is already off the main one.
    val pageList = if (isMainThread()) {
        withContext(Dispatchers.IO) {
            val list = ArrayList<T>()
            helper?.eachPageList { index, data ->
                if (index <= helper.currentPageIndex && data != null) {
                    list.addAll(data)
                }
            }
            list
        }
    } else {
        ArrayList<T>().also { list ->
            helper?.eachPageList { index, data ->
                if (index <= helper.currentPageIndex && data != null) {
                    list.addAll(data)
                }
            }
        }
    }

    // 列表替换、通知与 dispatchUpdatesTo 都在主线程执行
    val refresh: suspend () -> Unit = {
        val oldList = dataList?.toList()
        dataList = pageList
        val oldListSize = oldList?.size ?: 0
        val newListSize = pageList.size

        val callback = when {
            // Same three cases as refreshPageList: empty new list, empty old list, otherwise a
            // DiffUtil pass.
            pageList.isEmpty() -> {
                notifyItemRangeRemoved(0, oldListSize)
                null
            }
            oldList.isNullOrEmpty() -> {
                notifyItemRangeInserted(0, newListSize)
                null
            }
            else -> {
                object : DiffUtil.Callback() {
                    override fun getOldListSize(): Int = oldListSize

                    override fun getNewListSize(): Int = newListSize

                    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
                        itemsSame(oldList[oldItemPosition], pageList[newItemPosition])

                    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
                        contentsSame(oldList[oldItemPosition], pageList[newItemPosition])

                    override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any? =
                        changePayload(oldList[oldItemPosition], pageList[newItemPosition])
                }
            }
        }

        callback?.apply {
            // dataList already holds the new list, so the diff is dispatched on the main thread at
            // once: a layout pass while it ran elsewhere would see the new count with the old rows.
            val diffResult = DiffUtil.calculateDiff(this@apply)
            diffResult.dispatchUpdatesTo(this@awaitRefreshPageList)
        }
    }

    // Off the main thread the refresh switches to the main dispatcher before touching dataList and
    // the adapter; already on it, refresh runs inline without a dispatch.
    if (!isMainThread()) {
        withContext(Dispatchers.Main.immediate) { refresh() }
    } else {
        refresh()
    }
}
