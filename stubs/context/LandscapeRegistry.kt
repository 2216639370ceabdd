// Working replacement of the engine's landscape registry: the factory that makes a landscape's stage, by landscape
// id. The program registers its landscape classes; the loader finds them.
package context

import landscape.Stage

class LandscapeRegistry {
    private val factories = HashMap<String, () -> Stage>()

    fun register(id: String, factory: () -> Stage) {
        factories[id] = factory
    }

    fun findFactory(id: String): (() -> Stage)? = factories[id]
}
