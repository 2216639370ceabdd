// Stand-in for the engine's download gate, the place that landscape file downloads pass: here no
// download waits for a check first, and nothing in this program watches the downloads that register.
package rs.lib.mp.file

import rs.lib.mp.task.Task

object DownloadGate {
    /** The task a download waits for before it starts; null when it may start at once. */
    fun createCheckTask(): Task? = null

    fun register(task: Task) {
    }
}
