package kit

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kit.livedata.StateLiveData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

open class KitViewModel : ViewModel() {
    /**
     * Runs [block] on the IO dispatcher and posts its state to this live data.
     * When [checkJob] is set and the previous job is still active, that job is returned instead.
     * On failure a non-null result of [errorBlock] is posted as success, otherwise the error is posted.
     */
    inline fun <T> StateLiveData<T>.launch(
        checkJob: Boolean = true,
        crossinline errorBlock: suspend CoroutineScope.(Throwable) -> T?,
        crossinline block: suspend CoroutineScope.() -> T
    ): Job {
        // Read once, so the active check and the returned job are the same instance.
        val lastJob = job
        // With checkJob false, a running job keeps going, and the new job replaces it in job.
        if (checkJob && lastJob != null && lastJob.isActive) {
            return lastJob
        }
        return viewModelScope.launch(Dispatchers.IO) {
            try {
                running()
                val result = block.invoke(this)
                success(result)
            } catch (e: Throwable) {
                e.printStackTrace()
                val result = errorBlock.invoke(this, e)
                // A null fallback means none exists, so the original error is posted.
                if (result != null) {
                    success(result)
                } else {
                    error(e)
                }
            } finally {
                // Runs on success, failure and cancellation, so the next call can start fresh; a
                // newer job that replaced this one stays in job.
                if (job === coroutineContext[Job]) job = null
            }
        }.also {
            job = it
        }
    }

    /**
     * Same as the other launch, posting the error on any failure.
     */
    inline fun <T> StateLiveData<T>.launch(
        checkJob: Boolean = true,
        crossinline block: suspend CoroutineScope.() -> T
    ): Job {
        // Same guard as above: returns the running job instead of starting another.
        val lastJob = job
        if (checkJob && lastJob != null && lastJob.isActive) {
            return lastJob
        }
        return viewModelScope.launch(Dispatchers.IO) {
            try {
                running()
                val result = block.invoke(this)
                success(result)
            } catch (e: Throwable) {
                e.printStackTrace()
                error(e)
            } finally {
                if (job === coroutineContext[Job]) job = null
            }
        }.also {
            job = it
        }
    }

}
