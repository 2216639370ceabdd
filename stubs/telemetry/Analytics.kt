// Stand-in for the analytics service, which is not rebuilt: each event is written to the log and kept in
// [events], in the order logged, where a test can read it back.
package telemetry

import core.Logger
import java.util.Collections

object Analytics {
    class LoggedEvent(val name: String, val params: Map<String, String>)

    val events: MutableList<LoggedEvent> = Collections.synchronizedList(ArrayList())

    fun logEvent(name: String, params: Map<String, String>) {
        events.add(LoggedEvent(name, HashMap(params)))
        Logger.info("Analytics", "$name $params")
    }
}
