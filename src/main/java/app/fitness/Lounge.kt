/*
 * Appends a fixed route of (state, argument) pairs for an actor that starts hidden just past nav
 * node 2 and gets an umbrella once it finishes.
 */
package app.fitness

import skeleton.GameObject

class Lounge(dogController: DogController?, obj: GameObject) : GrandpaActor(dogController, obj) {

    init {
        setFacingMode(1)

    }

    override fun planRoute() {
        // Appends the same fixed list on every call, without clearing the route first.
        route.add(Pair(1005, 0))
        route.add(Pair(1006, 0))
        route.add(Pair(1008, 0))
        route.add(Pair(1, 9))
        route.add(Pair(1, 12))
        route.add(Pair(1, 14))
        route.add(Pair(1, 15))
        route.add(Pair(1, 10))
        route.add(Pair(1, 11))
        route.add(Pair(1, 13))
        route.add(Pair(1, 20))
        route.add(Pair(1, 3))
        route.add(Pair(1, 2))
        route.add(Pair(1009, 0))
        route.add(Pair(1004, 0))

    }

    override fun placeAtStart() {
        val p = navMesh.getNode(2).getPosition()
        actor.worldX = p.x
        // The node's 2D y maps to worldZ, so the actor starts 2 units past node 2 along z.
        actor.worldZ = p.y + 2
        spineObject.alpha = 0f
        // A zero-length update applies the zero alpha at once without advancing any animation.
        spineObject.update(0f)
        // These two entries go onto the route before super.placeAtStart is called.
        route.add(Pair(1001, 0))
        route.add(Pair(1002, 0))
        super.placeAtStart()
    }

    override fun onFinish() {
        super.onFinish()
        addUmbrella()
    }
}
