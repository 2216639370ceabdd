// Working replacement of the engine's event base class.
package rs.lib.mp.event

open class Event
