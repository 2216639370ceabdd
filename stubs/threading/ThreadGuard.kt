// Working replacement of the engine's thread guard: refuses calls made off the main thread.
package threading

import core.Threads

object ThreadGuard {
    fun checkThread() = Threads.mainThread().checkThread()
}
