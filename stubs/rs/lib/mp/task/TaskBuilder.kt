// Working replacement of the engine's task builder: makes the task that a ThreadTask runs on its thread.
package rs.lib.mp.task

fun interface TaskBuilder {
    fun build(): Task
}
