// Working replacement of the engine's task: a piece of work that is started once and finishes once, done,
// with an error or cancelled, and then tells its callback and its signal; after an error it may be retried.
// A task lives on the thread that started it; ThreadTask is the bridge to another thread.
package rs.lib.mp.task

import core.Logger
import rs.lib.mp.event.Signal

open class Task {
    fun interface Callback {
        fun onFinish(event: TaskEvent)
    }

    var name: String? = null
        private set

    var isStarted = false
        private set

    /** From start (or retry) to the finish. */
    var isRunning = false
        private set

    var isFinished = false
        private set

    var isCancelled = false
        private set

    /** The error of the last finish; null after done() and while running again after retry(). */
    var error: Throwable? = null
        protected set

    val isSuccess: Boolean
        get() = isFinished && !isCancelled && error == null

    var isUserCanRetryAfterError = false

    var progressUnits = 0
        private set

    /** The owner's single slot, told of every finish before onFinishSignal; the framework never uses it. */
    var onFinishCallback: Callback? = null

    /** Dispatches the TaskEvent of every finish, after onFinishCallback. */
    val onFinishSignal = Signal()

    fun setName(name: String?) {
        this.name = name
    }

    /** doInit(), then doStart(); either may finish the task at once. */
    fun start() {
        check(!isStarted) { "$this is started already" }
        isStarted = true
        isRunning = true
        doInit()
        if (isRunning) doStart()
        if (isRunning) afterStart()
    }

    fun done() = finish(null)

    fun errorFinish(e: Throwable) = finish(e)

    /** Does nothing unless running; else doCancel(), then the finish, with isCancelled true. */
    fun cancel() {
        if (!isRunning) return
        isCancelled = true
        cancelChildren()
        doCancel()
        finish(null)
    }

    /** Runs again after an error: doRetry(manual) does the work and the task finishes once more. */
    fun retry(manual: Boolean) {
        check(isFinished && !isCancelled && error != null) { "$this can only retry after an error" }
        isFinished = false
        isRunning = true
        error = null
        beforeRetry()
        doRetry(manual)
        if (isRunning) afterStart()
    }

    fun progress(units: Int, total: Int) {
        progressUnits = units
    }

    /** Drops the listeners; a running task is cancelled first by its owner. */
    open fun dispose() {
        onFinishCallback = null
        onFinishSignal.removeAll()
    }

    private fun finish(e: Throwable?) {
        if (!isRunning) {
            Logger.warn("$this finished already")
            return
        }
        isRunning = false
        isFinished = true
        error = e
        val event = TaskEvent(this)
        doFinish(event)
        onFinishCallback?.onFinish(event)
        onFinishSignal.dispatch(event)
    }

    // The framework's own steps, for CompositeTask and ThreadTask; subclasses use the do* hooks.
    internal open fun afterStart() {
    }

    internal open fun beforeRetry() {
    }

    internal open fun cancelChildren() {
    }

    protected open fun doInit() {
    }

    protected open fun doStart() {
    }

    protected open fun doFinish(e: TaskEvent) {
    }

    protected open fun doCancel() {
    }

    protected open fun doRetry(manual: Boolean) {
    }

    override fun toString(): String = javaClass.simpleName + ", name=" + name
}
