// Working replacement of the engine's thread task: its work runs on another thread, and it finishes on the
// thread that started it. The work is doRun(), or a task that the builder makes and starts on that thread,
// whose finish (done, error or cancel) this one repeats. Results are always posted back, even when both
// threads are one, so a test drives it by idling the loopers.
package rs.lib.mp.task

import core.Threads
import rs.lib.mp.thread.ThreadController

open class ThreadTask(val threadController: ThreadController, private val builder: TaskBuilder? = null) : Task() {
    /** The task the builder made, once the target thread has made it. */
    @Volatile
    var task: Task? = null
        private set

    /** The work without a builder, on the target thread; a throw finishes the task with that error. */
    protected open fun doRun() {
    }

    override fun afterStart() {
        val caller = ThreadController.current() ?: Threads.mainThread()
        threadController.post {
            if (builder == null) {
                val e = try {
                    doRun()
                    null
                } catch (e: Exception) {
                    e
                }
                caller.post { if (isRunning) if (e == null) done() else errorFinish(e) }
            } else {
                val t = builder.build()
                task = t
                t.onFinishSignal.add { caller.post { if (isRunning) repeatFinish(t) } }
                t.start()
            }
        }
    }

    override fun cancelChildren() {
        val t = task ?: return
        threadController.post { t.cancel() }
    }

    private fun repeatFinish(t: Task) {
        val e = t.error
        when {
            t.isCancelled -> cancel()
            e != null -> errorFinish(e)
            else -> done()
        }
    }
}
