// Working replacement of the engine's download gate, the place that landscape file downloads pass: here no
// download waits for a check first, and the gate keeps the downloads that registered while they run.
package rs.lib.mp.file

import rs.lib.mp.task.Task

object DownloadGate {
    /** The registered downloads that are still running. */
    val downloads = ArrayList<Task>()

    /** The task a download waits for before it starts; null when it may start at once. */
    fun createCheckTask(): Task? = null

    fun register(task: Task) {
        downloads.add(task)
        task.onFinishSignal.add { downloads.remove(task) }
    }
}
