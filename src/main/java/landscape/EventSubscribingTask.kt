/*
 * Base component that forwards each tick of the landscape context's tick signal to the subclass's
 * onDelta while the component is active. setActive adds the single listener when the component is
 * activated and removes it when deactivated, so a subclass only needs to implement onDelta.
 */
package landscape

import component.Component
import context.LandscapeContext
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import scene.LandscapeView

abstract class EventSubscribingTask(private val landscapeContext: LandscapeContext) : Component() {
    private val deltaListener = object : EventListener<Any?> {
        private fun handleDelta(e: DeltaEvent) {
            this@EventSubscribingTask.onDelta(e)
        }
        override fun onEvent(event: Any?) {
            // Casts without a check, so a payload that is not a DeltaEvent throws
            // ClassCastException.
            handleDelta(event as DeltaEvent)
        }

    }

    protected abstract fun onDelta(e: DeltaEvent)

    protected fun getLandscapeContext(): LandscapeContext {
        return landscapeContext
    }

    fun getLandscapeView(): LandscapeView {
        return landscapeContext.view
    }

    override fun isActive(): Boolean {
        return super.isActive()
    }

    override fun setActive(value: Boolean) {
        // Repeated values are skipped, so the listener is never added twice.
        if (super.isActive() == value) return
        super.setActive(value)
        if (value) {
            landscapeContext.tickSignal.add(deltaListener)
        } else {
            landscapeContext.tickSignal.remove(deltaListener)
        }
    }
}
