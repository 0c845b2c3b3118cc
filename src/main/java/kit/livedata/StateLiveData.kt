/*
 * LiveData holding one State: Running, Success or Error, each of which may carry data. success,
 * error and running publish a new State through safeSet. job holds a coroutine Job that cancelJob
 * stops and then forgets.
 */
package kit.livedata

import androidx.lifecycle.MutableLiveData
import kit.ext.data
import kit.ext.safeSet
import kotlinx.coroutines.Job

open class StateLiveData<T> : MutableLiveData<StateLiveData.State<T>>() {

    open var job: Job? = null

    sealed interface State<out T> {
        class Running<T>(val data: T? = null) : State<T>
        class Success<T>(val data: T) : State<T>
        class Error<T>(val error: Throwable, val data: T? = null) : State<T>
    }

    open fun success(data: T) {
        this.safeSet(State.Success(data))
    }

    /**
     * The default data is read through the kit.ext data extension each time the method is called.
     */
    open fun error(error: Throwable, data: T? = this.data) {
        this.safeSet(State.Error(error, data))
    }

    open fun running(data: T? = this.data) {
        this.safeSet(State.Running(data))
    }

    /**
     * This leaves no State at all, so observers receive null.
     */
    open fun resetToNull() {
        this.safeSet(null)
    }

    open fun cancelJob() {
        this.job?.let { task ->
            if (task.isActive) {
                task.cancel()
            }
            // The job is cleared even if it had already finished, so a second call does nothing.
            this.job = null
        }
    }

}
