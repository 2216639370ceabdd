/*
 * Drives a woodcutter actor through a scripted trip built in placeAtStart: walk from nav node 2 to
 * node 35, chop a mood-dependent number of times, finish and collect firewood, then walk back.
 * Route steps are (code, argument) pairs; setState handles codes 2000 and above by playing a
 * woodcutter animation and passes lower codes to the superclass. Each frame, updateFrame advances
 * the current chop state through moveThenInvoke, and on COLLECT it also attaches the firewood to
 * the hand. Any dispatched event strips the pending chop steps, leaving START, FINISH and COLLECT.
 */
package app.fitness

import geom.Vector2
import core.AppContext
import core.DebugFlags
import core.Logger
import skeleton.GameObject
import body.SpineBodyController
import rs.lib.mp.spine.SpineObject
import kotlin.random.Random

class Woodcutter(controller: DogController, obj: GameObject, private val mood: Mood) : GrandpaActor(controller, obj) {
    /**
     * Playback speed for the chop, fail and collect animations, recomputed every frame from mood
     * intensity.
     */
    private var scale: Float = 1f

    init {
        this.setFacingMode(1)
        this.eventDispatcher.add { Woodcutter.handleEvent(this) }
    }

    /**
     * Removes every queued CHOP, FAIL1, FAIL2 and IDLE step, so the route moves on to FINISH and
     * COLLECT.
     */
    private fun removeChopEvents() {
        this.route.removeAll { step: Pair<Int, Int> -> ChopEventFilter.isChopEvent(step) }
    }

    override fun getTrackTimeScale(track: Int, animationName: String): Float {
        // Only choop_wood, choop_wood_fail and choop_wood_collect use the mood scale;
        // choop_wood_fail_2, start, finish and idle keep the superclass speed.
        when (animationName) {
            "woodcutter/choop_wood", "woodcutter/choop_wood_fail", "woodcutter/choop_wood_collect" -> return scale
            else -> return super.getTrackTimeScale(track, animationName)
        }
    }

    override fun setState(state: Int, arg: Int) {
        if (DebugFlags.enabled && this.isDebug) {
            Logger.log("===" + actor.name + ".setState(" + this.getCommandName(state) + ", " + arg + ")")
        }

        // Codes below 2000 belong to the superclass; this class records state and stateArg itself
        // only for its own codes.
        if (state < 2000) {
            super.setState(state, arg)
        } else {
            this.state = state
            this.stateArg = arg
            when (state) {
                2000 -> {
                    playAnimation(0, "woodcutter/choop_wood_start", false)
                    this.velocity.data[0] = Vector2(0f).x
                    this.velocity.data[2] = Vector2(0f).y
                }

                2001 -> playAnimation(0, "woodcutter/choop_wood_finish", false)
                2002 -> playAnimation(0, "woodcutter/choop_wood_collect", false)
                2003 -> playAnimation(0, "woodcutter/choop_wood", false)
                2004 -> playAnimation(0, "woodcutter/choop_wood_fail", false)
                2005 -> playAnimation(0, "woodcutter/choop_wood_fail_2", false)
                2006 -> playAnimation(0, "woodcutter/choop_wood_idle", false)
            }
        }
    }

    override fun planRoute() {
    }

    override fun reset() {
        super.reset()
        this.removeItems("firewood")
    }

    override fun getCommandName(state: Int): String {
        when (state) {
            2000 -> return "START"
            2001 -> return "FINISH"
            2002 -> return "COLLECT"
            2003 -> return "CHOP"
            2004 -> return "FAIL1"
            2005 -> return "FAIL2"
            2006 -> return "IDLE"
            else -> return super.getCommandName(state)
        }
    }

    override fun placeAtStart() {
        // The actor starts at node 2, offset 2 along z and fully transparent, and the route must
        // be complete before super.placeAtStart runs.
        val wcPoint = this.navMesh.getNode(2).position
        actor.setWorldX(wcPoint.x)
        actor.setWorldZ(wcPoint.y + 2f)
        this.spineObject.setAlpha(0f)
        route.add(Pair(1001, 0))
        route.add(Pair(1002, 0))
        route.add(Pair(1005, 0))
        if (mood.isGood()) {
            route.add(Pair(1007, 0))
        }

        this.addRouteBetween(2, 35)
        route.add(Pair(2000, 0))
        // The same AppContext seed always gives the same chop sequence.
        val r = Random(AppContext.seed())
        // Example: intensity 0.2 gives 3.6, so 3 swings; anything from 0.3 (5.4) upward is capped
        // at 5.
        val n = (this.mood.getIntensity() * 18f).toInt().coerceAtMost(5)

        for(i in 0 until  n){
            // nextInt(0, 5) yields 0 to 4, so each swing is FAIL1 or FAIL2 one time in five each
            // and CHOP three times in five.
            when (r.nextInt(0, 5)) {
                0 -> {
                    route.add(Pair(2004, 0))
                }
                1 -> {
                    route.add(Pair(2005, 0))
                }
                else -> {
                    route.add(Pair(2003, 0))
                    // && binds tighter than ||, so level 1 always adds an idle after a chop while
                    // level 2 adds one only a third of the time.
                    if (this.mood.getLevel() == 1 || this.mood.getLevel() == 2 && r.nextFloat() < 0.33f) {
                        route.add(Pair(2006, 0))
                    }
                }
            }
        }

        route.add(Pair(2001, 0))
        route.add(Pair(2002, 0))
        // After collecting, the route mirrors the outbound leg from node 35 back to node 2.
        route.add(Pair(1006, 1))
        this.addRouteBetween(35, 2)
        route.add(Pair(1, 2))
        route.add(Pair(1004, 0))
        route.add(Pair(5, 0))
        super.placeAtStart()
    }

    override fun updateFrame(dt: Long) {
        super.updateFrame(dt)
        val a = 0.001f * dt.toFloat()
        // Example: intensity 0.5 gives 0.8 + 0.2 = 1.0, normal speed; intensity 0 plays at 0.8.
        this.scale = 0.8f + this.mood.getIntensity() * 0.40000004f
        when (this.state) {
            // dt is in milliseconds and is converted to seconds before being passed on.
            2000, 2001, 2003, 2004, 2005, 2006 -> moveThenInvoke(0, a)
            2002 -> this.moveThenInvoke(
                0, a
            ) { this.attachItemToHand(0, 2, "firewood", 0.0f, 1.0f, Vector2.zero(), Vector2(-10f, -91f), 0.5f) }
        }
    }

    override fun getHandAnim(walkAnim: String, rotated: Boolean): String? {
        // The finish and collect animations use the rotation hand animation instead of the
        // walk-based one.
        return when (walkAnim) {
            "woodcutter/choop_wood_finish", "woodcutter/choop_wood_collect" -> "rotation/rotation"
            else -> super.getHandAnim(walkAnim, rotated)
        }
    }

    override fun onStart() {
        super.onStart()
        // The firewood object is attached to the item holder only once it reports ready; if there
        // is no holder or container, it is never attached.
        val spinePixi = SpineBodyController(landscape.getContext(), SpineObject(landscape.getSpineManager()))
        spinePixi.setDirectory("grandpa")
        spinePixi.setName("grandpa")
        spinePixi.setSkeletonFiles(arrayOf("firewood.skel"))
        spinePixi.setAnimationName("animation")
        val firewood = GameObject(landscape, spinePixi)
        firewood.name = "firewood"
        firewood.setScale(1f)
        firewood.whenReady {
            getItemHolder()?.getContainer()?.addChild(firewood)
        }
    }

    private class ChopEventFilter {
        companion object {
            fun isChopEvent(e: Pair<Int, Int>): Boolean {
                // Covers CHOP, FAIL1, FAIL2 and IDLE, but not START, FINISH or COLLECT.
                return listOf(2004, 2005, 2003, 2006).contains(e.first)
            }
        }
    }

    companion object {
        fun handleEvent(woodcutter: Woodcutter) {
            woodcutter.removeChopEvents()
        }
    }
}
