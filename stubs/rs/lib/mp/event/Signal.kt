// Working replacement of the engine's signal: listeners (EventListener objects or lambdas) called in the
// order they were added, synchronously, over a snapshot, so a listener may add or remove listeners while
// the signal dispatches. Removal compares with equals(), so a bound reference such as this::onX removes
// the one that was added; each removal drops one occurrence.
package rs.lib.mp.event

class Signal {
    private class Entry(val listener: Any, val once: Boolean)

    private val entries = ArrayList<Entry>()

    fun add(listener: EventListener<Nothing>) = addEntry(listener, false)

    fun add(listener: (Any?) -> Unit) = addEntry(listener, false)

    @JvmName("addTyped")
    fun <E> add(listener: (E) -> Unit) = addEntry(listener, false)

    /** The listener runs on the next dispatch only. */
    fun once(listener: (Any?) -> Unit) = addEntry(listener, true)

    fun remove(listener: EventListener<Nothing>) = removeEntry(listener)

    fun remove(listener: (Any?) -> Unit) = removeEntry(listener)

    @JvmName("removeTyped")
    fun <E> remove(listener: (E) -> Unit) = removeEntry(listener)

    fun removeAll() = entries.clear()

    @Suppress("UNCHECKED_CAST")
    fun dispatch(value: Any? = null) {
        for (entry in ArrayList(entries)) {
            if (entry.once && !entries.remove(entry)) continue
            when (val l = entry.listener) {
                is EventListener<*> -> (l as EventListener<Any?>).onEvent(value)
                else -> (l as (Any?) -> Unit).invoke(value)
            }
        }
    }

    private fun addEntry(listener: Any, once: Boolean) {
        entries.add(Entry(listener, once))
    }

    private fun removeEntry(listener: Any) {
        val i = entries.indexOfFirst { it.listener == listener }
        if (i >= 0) entries.removeAt(i)
    }
}
