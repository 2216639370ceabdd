// Working replacement of the engine's composite task: a task made of child tasks, which finishes when no child
// is running any more, with the first child error if a child failed. Children added before the start begin
// after doStart(); one added while it runs, also from a child's finish callback, begins at once.
package rs.lib.mp.task

open class CompositeTask : Task() {
    private class Child(val task: Task, val cancelWithParent: Boolean)

    private val queued = ArrayList<Child>()
    private val running = ArrayList<Child>()
    private var isLaunched = false
    private var isLaunching = false
    private var childError: Throwable? = null

    /** [cancelWithParent]: cancelling this task cancels the child too. */
    fun add(task: Task, cancelWithParent: Boolean = true) {
        val child = Child(task, cancelWithParent)
        if (isLaunched && isRunning) launch(child) else queued.add(child)
    }

    override fun afterStart() {
        isLaunched = true
        val children = ArrayList(queued)
        queued.clear()
        // A child that finishes at once must not finish this task before its siblings start.
        isLaunching = true
        children.forEach { if (isRunning) launch(it) }
        isLaunching = false
        checkComplete()
    }

    override fun beforeRetry() {
        running.clear()
        childError = null
    }

    override fun cancelChildren() {
        ArrayList(running).forEach { if (it.cancelWithParent) it.task.cancel() }
    }

    private fun launch(child: Child) {
        val task = child.task
        running.add(child)
        // The signal comes after the child's own callback, which may add the next child.
        task.onFinishSignal.add { onChildFinish(child) }
        if (!task.isStarted) task.start() else if (task.isFinished) onChildFinish(child)
    }

    private fun onChildFinish(child: Child) {
        if (!running.remove(child) || !isRunning || isCancelled) return
        val task = child.task
        if (childError == null && !task.isCancelled) childError = task.error
        checkComplete()
    }

    private fun checkComplete() {
        if (isLaunching || !isRunning || running.isNotEmpty()) return
        val e = childError
        if (e != null) errorFinish(e) else done()
    }
}
