// Working replacement of the engine's task event: the task that finished or progressed.
package rs.lib.mp.task

import rs.lib.mp.event.Event

class TaskEvent(val task: Task) : Event()
