/*
 * Coroutine helpers: a lazily created main scope, functions that switch to the main or IO
 * dispatcher only when the current-thread check requires it, a lock-around-action wrapper, a
 * bridge from callbacks to suspension, a fixed-interval repeating job and a bounded retry loop.
 * Apart from mainScope, the helpers share no state.
 */
package kit.ext

import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.InvocationKind
import kotlin.contracts.contract
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex

/**
 * Built on first access and then reused; nothing here cancels it.
 */
val mainScope: CoroutineScope by lazy { MainScope() }

@OptIn(ExperimentalContracts::class)
suspend inline fun <T> withMainThread(crossinline block: suspend () -> T): T {
    contract {
        callsInPlace(block, InvocationKind.EXACTLY_ONCE)
    }
    return if (!isMainThread()) {
        withContext(Dispatchers.Main.immediate) { block() }
    } else {
        block()
    }
}

@OptIn(ExperimentalContracts::class)
suspend inline fun <T> withIoThread(crossinline block: suspend () -> T): T {
    contract {
        callsInPlace(block, InvocationKind.EXACTLY_ONCE)
    }
    // A caller already off the main thread runs block on its current dispatcher, not necessarily
    // IO.
    return if (isMainThread()) {
        withContext(Dispatchers.IO) { block() }
    } else {
        block()
    }
}

/**
 * Mutex 锁
 * @param locked 是否已经锁定，参考调用 [Mutex.lock]
 */
fun createMutex(locked: Boolean = false): Mutex = Mutex(locked)

/**
 * 持有 [mutex] 的锁执行 [action]，执行完成后释放锁
 */
suspend inline fun <T> withLock(mutex: Mutex, owner: Any? = null, action: () -> T): T {
    // Locking before try means a failed or cancelled lock never reaches unlock.
    mutex.lock(owner)
    try {
        return action()
    } finally {
        mutex.unlock(owner)
    }
}

/**
 * 挂起，直到 [block] 中通过 continuation 恢复，返回恢复的值 [T]
 */
suspend inline fun <T> awaitAny(crossinline block: (CancellableContinuation<T>) -> Unit): T {
    // block must resume the continuation, or the caller stays suspended until cancelled.
    return suspendCancellableCoroutine { continuation ->
        block(continuation)
    }
}

/**
 * 按时间间隔执行
 */
fun CoroutineScope.timerTick(
    startDelay: Long = 0,
    delay: Long = 1 * 1000L,
    run: suspend CoroutineScope.() -> Unit
): Job = launch {
    var lastTime: Long = 0
    if (startDelay > 0) kotlinx.coroutines.delay(startDelay)
    var waitAfterRun = false
    while (true) {
        if (waitAfterRun) {
            // 补足剩余的间隔时间
            val usedTime = millisFromPowerOn - lastTime
            if (usedTime < delay) kotlinx.coroutines.delay(delay - usedTime)
            waitAfterRun = false
            continue
        }
        // Cancellation is checked only here and at suspension points.
        if (!isActive) return@launch
        lastTime = millisFromPowerOn
        run()
        waitAfterRun = true
    }
}

/**
 * 尝试重复执行，直到返回非空结果为止，限定最多几次
 */
suspend fun <T> withTimes(times: Int, block: suspend () -> T?): T? {
    repeat(times) {
        // A null result moves on to the next attempt; times of zero or less returns null without
        // calling block.
        return block() ?: return@repeat
    }
    return null
}
