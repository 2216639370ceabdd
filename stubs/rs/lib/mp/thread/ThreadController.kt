// Working replacement of the engine's thread controller: runs posted actions on the thread it stands for.
// Three forms: the Android main Looper (on a device and under Robolectric), a worker thread of its own
// (background), and, on a plain JVM, a queue that its owner thread drains with runPending().
package rs.lib.mp.thread

import android.os.Handler
import android.os.Looper
import core.AppContext
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

class ThreadController private constructor(
    val name: String,
    private val looper: (() -> Looper?)?,
    private val worker: ScheduledExecutorService?,
) {
    @Volatile
    private var thread: Thread? = null
    private val queue = ArrayList<Pair<Long, () -> Unit>>()

    init {
        all.add(this)
    }

    /** Runs [action] later on this controller's thread. */
    fun post(action: () -> Unit) = postDelayed(0L, action)

    fun postDelayed(delayMs: Long, action: () -> Unit) {
        val main = looper?.invoke()
        when {
            main != null -> Handler(main).postDelayed(action, delayMs)
            worker != null -> worker.schedule(action, delayMs, TimeUnit.MILLISECONDS)
            else -> synchronized(queue) { queue.add(AppContext.currentTimeMillis() + delayMs to action) }
        }
    }

    /** Plain JVM form: runs the actions that are due by the app clock, on the calling (owner) thread. */
    fun runPending() {
        while (true) {
            val now = AppContext.currentTimeMillis()
            val next = synchronized(queue) {
                val i = queue.indexOfFirst { it.first <= now }
                if (i < 0) null else queue.removeAt(i).second
            }
            next?.invoke() ?: return
        }
    }

    fun isCurrentThread(): Boolean {
        val main = looper?.invoke()
        return if (main != null) main.thread == Thread.currentThread() else thread == Thread.currentThread()
    }

    fun checkThread() {
        if (!isCurrentThread()) throw IllegalStateException("Not on thread \"$name\": ${Thread.currentThread().name}")
    }

    companion object {
        private val all = CopyOnWriteArrayList<ThreadController>()

        /** The controller of the calling thread; null on a thread that none stands for. */
        fun current(): ThreadController? = all.firstOrNull { it.isCurrentThread() }

        /** The main thread: Android's main Looper when there is one, else the thread that asks first. */
        fun createMain(): ThreadController {
            val c = ThreadController("main", { mainLooperOrNull() }, null)
            c.thread = Thread.currentThread()
            return c
        }

        fun createWorker(name: String): ThreadController {
            var c: ThreadController? = null
            val executor = Executors.newSingleThreadScheduledExecutor { r ->
                Thread(r, name).also { it.isDaemon = true; c!!.thread = it }
            }
            c = ThreadController(name, null, executor)
            executor.submit {}.get()
            return c
        }

        private fun mainLooperOrNull(): Looper? = try {
            Looper.getMainLooper()
        } catch (e: Throwable) {
            null
        }
    }
}
