/*
 * Drives a Spine-animated walking character that turns in place, walks at angled headings, carries
 * items in either hand, and goes in and out of a house through an animated door. State codes of
 * 1000 and above are handled here; lower codes go to WalkingActor. setState starts each scripted
 * action and updateFrame advances it every frame, usually finishing by returning to state 3. Every
 * clip played on track 0 is mirrored by playAnimation onto tracks 1 and 2 as per-hand overlays,
 * chosen from carriedHand and handSlotsUsed, and onFacingChanged swaps those hands when the
 * character turns. Going home and leaving home also drive the door's own skeleton, so its opening
 * animation runs alongside the character's.
 */
package app.fitness

import actor.ItemHolder
import app.actor.VillageLandscape
import app.actor.WalkingActor
import color.DistanceColor
import core.DebugFlags
import core.Logger
import skeleton.GameObject
import geom.Vector2
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.min
import kotlin.random.Random
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import body.SpineBodyController

/**
 * The optional controller is read only for its season when state 1002 applies the default skin;
 * without a controller the skin "normal" is used.
 */
abstract class GrandpaActor(private val controller: DogController?, skeletonCreature: GameObject) : WalkingActor(skeletonCreature) {
    private var animOverride: String? = null
    /**
     * Selects the leave-home clip in getHomeOutPair: 1 gives the happy one, 2 the sad one, and any
     * other value the plain one. It is set through setHomeOutVariant.
     */
    private var homeOutVariant = 0
    /**
     * This is true only while onFacingChanged replays the hand tracks. During that time
     * getMixDuration returns 0 for every pair, so the swapped hand poses cut over instead of
     * blending.
     */
    private var changingDirection = false
    /**
     * Chooses the hand layout in getSeparatedAnim: 0 picks the left/right carry overlays, 2 the
     * centre carry overlay, and any other value the lowered right hand. onFacingChanged does
     * nothing while it is 2.
     */
    private var carriedHand = 0
    /**
     * While set, onFacingChanged leaves attachments and hand tracks unchanged; it is toggled
     * through setSkipDirectionChange.
     */
    private var skipDirectionChange = false
    /**
     * This is null unless the landscape is a VillageLandscape. In that case addUmbrella finds no
     * container and the umbrella is never added.
     */
    private val itemHolder = (landscape.getLandscape() as? VillageLandscape)?.getItemHolder()

    /**
     * Returned as speedMultiplier; it scales the turn clips in playWithCallback and the door clips
     * started by onHomeIn and state 1005.
     */
    private val fastSpeed = 1.3f
    private val walkScale = 1.0f
    private val walkSpeedValue = 2.2f
    private val runSpeedValue = 5.0f

    // Track time up to which the actor is still moving towards the door while going home
    private var homeInMoveTime = 1.0f
    /**
     * Entries 0 and 1 mark whether hand overlay tracks 1 and 2 are in use. attachItemToHand sets
     * them, removeItems clears both, and onFacingChanged swaps them.
     */
    private var handSlotsUsed = arrayOf(false, false)

    init {
        setForceLimit(50.0f)
        baseStep = 49.765625f
        stepLength = 20.0f
    }

    // The scenes reach the actor, its route, nav mesh, Spine object and elapsed time under these names too.
    protected val gameObject: GameObject get() = actor
    protected val obj: GameObject get() = actor
    protected fun getSteps() = route
    protected fun getRouteMap() = navMesh
    protected fun getView() = spineObject
    protected fun getElapsedSec() = elapsedTime

    // Plays a turn animation, then the follow-up rotation (if any), then calls onDone
    private fun playWithCallback(anim: String, next: String, rotated: Boolean, onDone: () -> Unit) {
        // The turn clip plays once on track 0 without forcing a restart. Its speed is
        // speedMultiplier times walkScale, so 1.3 with the values above.
        val tr = playAnimation(0, anim, false, false)
        tr?.setTimeScale(speedMultiplier * walkScale)
        tr?.setListener(landscape.getThread()) { _, type, _, _ ->
            if (type != 3) return@setListener
            // The follow-up is looked up from the target walk clip, not from the turn just played.
            // So a second rotation/rotation follows only when next is one of the straight clips
            // getHandAnim lists and rotated is true.
            val handAnim = getHandAnim(next, rotated)
            updateFacing()
            if (handAnim == null) {
                onDone()
                return@setListener
            }
            // The follow-up plays in reverse (last argument), and onDone waits for that entry's
            // own event 3.
            val tr2 = playAnimation(0, handAnim, false, false, true)
            tr2?.setListener(landscape.getThread()) { _, eventType, _, _ ->
                if (eventType == 3) {
                    onDone()
                }
            }
        }
    }

    /**
     * Faces direction 1, plays the chosen go-home clip on the actor and its partner on the door
     * skeleton, and records how long updateFrame keeps pulling the actor toward the door: 3 s for
     * the scene variant, 1 s otherwise. force is passed to playAnimation as forceNew.
     */
    private fun onHomeIn(force: Boolean = false) {
        setDirection(1)
        updateFacing()
        val pair = getHomeInPair()
        playAnimation(0, pair.first, false, force)
        // When no door object is found, the door clip is simply skipped.
        getSkeletonObject()?.setAnimation(0, pair.second, false, false)?.setTimeScale(speedMultiplier)
        homeInMoveTime = if (pair.first == homeInAnims[0]) 3.0f else 1.0f
    }

    /**
     * For custom codes, state and stateArg are stored before branching, so updateFrame sees the
     * new state even when a branch returns early. Codes 1001–1003, and 1006 when no turn is
     * needed, hand straight over to base state 3.
     */
    override fun setState(state: Int, arg: Int) {
        if (state < 1000) {
            super.setState(state, arg)
            return
        }
        this.state = state
        stateArg = arg
        when (state) {
            1001 -> {
                trackAnimations[0] = ""
                spineObject.setSkeleton("grandpa.skel")
                playAnimation(0, "walk/walk")
                super.setState(3, 0)
            }
            1002 -> {
                // Any skin change is followed by setToSetupPose, so bones and slots take the new
                // skin's setup values at once.
                spineObject.getSkeleton().setSkin(controller?.season ?: "normal")
                spineObject.getSkeleton().setToSetupPose()
                super.setState(3, 0)
            }
            1003 -> {
                val skins = listOf("naked_flowers", "naked_gray", "naked_strip")
                // One of three skins is chosen uniformly at random on each call.
                val skin = skins.random(Random)
                spineObject.getSkeleton().setSkin(skin)
                spineObject.getSkeleton().setToSetupPose()
                super.setState(3, 0)
            }
            1004 -> {
                // An actor already facing direction 1 needs no turn, so going home starts at once.
                if (direction == 1) {
                    onHomeIn()
                    return
                }
                // Otherwise three turns are tried in order: a rotated hand turn followed by
                // onHomeIn; the opposite turn, then a bridge into walk/walk; or no turn at all.
                val handAnim = getHandAnim(trackAnimations[0], true)
                if (handAnim != null) {
                    val track = playAnimation(0, handAnim, false)
                    track?.setListener(landscape.getThread()) { _, eventType, _, _ ->
                        if (eventType == 3) onHomeIn()
                    }
                    return
                }
                val reverseAnim = getHandAnim(trackAnimations[0], false)
                // The bridge is looked up from the clip playing before the turn. If it exists, it
                // is played first and onHomeIn is forced so the home-in clip still starts.
                val homeInAnim = getTransitionAnimation(trackAnimations[0], "walk/walk")
                if (reverseAnim != null) {
                    playWithCallback(reverseAnim, "walk/walk", false) {
                        if (homeInAnim != null) {
                            playAnimation(0, homeInAnim, false, false)
                            onHomeIn(true)
                        } else {
                            onHomeIn()
                        }
                    }
                } else {
                    onHomeIn()
                }
            }
            1005 -> {
                setDirection(2)
                updateFacing()
                // Nav mesh point 2 serves as the house entrance here, in placeAtStart and during
                // home-in movement; its y holds the depth coordinate.
                val entrance = navMesh.getPoint(2).getPosition()
                actor.setWorldX(entrance.x)
                actor.setWorldY(0f)
                // The actor starts hidden at a fixed depth of 457; updateFrame fades it in as the
                // clip plays.
                actor.setWorldZ(457f)
                spineObject.setAlpha(0f)
                val pair = getHomeOutPair()
                playAnimation(0, pair.first, false, false)
                getSkeletonObject()?.setAnimation(0, pair.second, false, false)?.setTimeScale(speedMultiplier)
            }
            1006 -> {
                // arg 1 asks for direction 2 and anything else for direction 1. An actor already
                // facing that way just returns to state 3.
                val newDir = if (arg == 1) 2 else 1
                if (direction == newDir) {
                    super.setState(3, 0)
                    return
                }
                setDirection(newDir)
                val handAnim = getHandAnim(trackAnimations[0], true)
                if (handAnim != null) {
                    val track = playAnimation(0, handAnim, false)
                    track?.setListener(landscape.getThread()) { _, eventType, _, _ ->
                        if (eventType != 3) return@setListener
                        updateFacing()
                        // After the turn, the clip that was on track 0 is replayed in reverse with
                        // no mix. Reaching its event 3 leads back to state 3.
                        val next = playAnimation(0, trackAnimations[0], false, false, true)
                        next?.setMixDuration(0f)
                        next?.setListener(landscape.getThread()) { _, nextType, _, _ ->
                            if (nextType == 3) {
                                // The state change is posted rather than called directly, because
                                // calling setState inside a track listener would start new tracks
                                // while this entry is still being processed.
                                landscape.getThread().post { setState(3, 0) }
                            }
                        }
                    }
                    return
                }
                updateFacing()
                super.setState(3, 0)
            }
            1007 -> {
                spineObject.setAlpha(1f)
                playAnimation(0, "stretch", false)
            }
            1008 -> {
                spineObject.setAlpha(1f)
                playAnimation(0, "umbrella/start_left", false)
            }
            1009 -> {
                spineObject.setAlpha(1f)
                removeItems("umbrella")
                playAnimation(0, "umbrella/end_left", false)
            }
        }
    }

    override fun startMove(pointIndex: Int) {
        // Skeletons without rotation/rotation get the base WalkingActor movement.
        if (!spineObject.getState().hasAnimation("rotation/rotation")) {
            super.startMove(pointIndex)
            return
        }
        spineObject.setAlpha(1f)
        lastPosition = Vector2(actor.getWorldX(), actor.getWorldZ())
        val pos = navMesh.getPoint(pointIndex).getPosition().add(offset)
        val delta = worldDelta(lastPosition, pos)
        val dir = delta.normalized()
        // rotated is true when the heading's y is above -0.1, which selects the face/diagonal
        // clips over the back ones. newDirection is 2 when the target lies at larger x.
        val rotated = dir.y > -0.1f
        val angle = dir.getAngle() * 57.29578f
        val newDirection = if (delta.x > 0f) 2 else 1
        // When the facing flips, the code prefers the hand turn, then the opposite turn, then a
        // logged hard cut. With an animOverride set, the first choice is skipped.
        if (direction != newDirection) {
            setDirection(newDirection)
            val handAnim = getHandAnim(trackAnimations[0], rotated)
            if (handAnim != null && animOverride == null) {
                val walk = getWalkAnim(angle, rotated)
                playWithCallback(handAnim, walk, rotated) {
                    playAnimation(0, walk, true, true)
                }
                return
            } else {
                // The opposite turn uses !rotated both for the lookup and for the follow-up in
                // playWithCallback.
                val rev = getHandAnim(trackAnimations[0], !rotated)
                val walk = getWalkAnim(angle, rotated)
                val bridge = getTransitionAnimation(trackAnimations[0], walk)
                if (rev != null) {
                    playWithCallback(rev, "walk/walk", !rotated) {
                        if (bridge != null) {
                            playAnimation(0, bridge, false, false)
                            playAnimation(0, walk, true, true)
                        } else {
                            playAnimation(0, walk, true, true)
                        }
                    }
                } else {
                    Logger.warn("=== ${actor.name}: no smooth transition from \"${trackAnimations[0]}\" to \"$walk\". Animation can look weird")
                    updateFacing()
                    if (bridge != null) {
                        playAnimation(0, bridge, false, false)
                        playAnimation(0, walk, true, true)
                    } else {
                        // When there is no bridge, walk/walk_start plays first and walk/walk is
                        // then started with forceNew.
                        if (walk == "walk/walk") playAnimation(0, "walk/walk_start", false, true)
                        playAnimation(0, walk, true, true)
                    }
                }
            }
        } else {
            // Same facing: no turn is needed, only an optional bridge into the new heading's walk
            // clip.
            updateFacing()
            val walk = getWalkAnim(angle, rotated)
            val bridge = getTransitionAnimation(trackAnimations[0], walk)
            if (bridge != null) {
                playAnimation(0, bridge, false, false)
                playAnimation(0, walk, true, true)
            } else {
                playAnimation(0, walk, true, true)
            }
        }
    }

    override val walkSpeed: Float
        get() = walkSpeedValue

    override val runSpeed: Float
        get() = runSpeedValue

    override val speedMultiplier: Float
        get() = fastSpeed

    /**
     * Maps a current and a next clip to an in-between clip; for example, walk/walk followed by
     * walk/diagonal_walk_45 gives rotation_walk/0_to_45. null means callers go straight to next,
     * as with walk/walk to walk/walk_face, which has no entry.
     */
    override fun getTransitionAnimation(cur: String, next: String): String? {
        if (cur == "swimming/get_out_of_water") {
            if (next == "walk/walk") return "walk/walk_start"
        } else if (cur == homeOutAnims[0] || cur == homeOutAnims[1] || cur == homeOutAnims[2]) {
            if (next == "walk/walk") return "walk/walk_start"
        } else if (cur == "walk/walk") {
            if (next == "walk/diagonal_walk_45") return "rotation_walk/0_to_45"
            if (next == "walk/diagonal_walk_from_45") return "rotation_walk/0_to_back45"
        } else if (cur == "walk/diagonal_walk_45") {
            if (next == "walk/walk") return "rotation_walk/45_to_0"
            if (next == "walk/walk_face") return "rotation_walk/45_to_90"
        } else if (cur == "walk/walk_face") {
            if (next == "walk/diagonal_walk_45") return "rotation_walk/90_to_45"
        } else if (cur == "walk/diagonal_walk_from_45") {
            if (next == "walk/walk") return "rotation_walk/back45_to_0"
            if (next == "walk/walk_back") return "rotation_walk/back45_to_back90"
        } else if (cur == "walk/walk_back" && next == "walk/diagonal_walk_from_45") return "rotation_walk/back90_to_back45"
        return null
    }

    /**
     * Speed comes from the clip on track 0; with no entry or no name it is 0. Bridge clips and a
     * non-run override move at walkSpeed times walkSpeedFactor, and an override ending in run
     * moves at runSpeed. For the 45° turns the speed is abs(fraction − 0.5) × 2: 1 at the start,
     * 0.5 a quarter of the way in, and 0 halfway.
     */
    override fun getCurrentSpeed(): Float {
            val current = spineObject.getState().getCurrent(0) ?: return 0f
            val anim = current.getAnimationName() ?: return 0f
            if (anim.startsWith("rotation_walk")) return walkSpeed * walkSpeedFactor
            if (anim == animOverride) {
                return if (anim.endsWith("run")) runSpeed else walkSpeed * walkSpeedFactor
            }
            val fraction = current.getTrackTime() / current.getTrackDuration()
            return when (anim) {
                "rotation/rotation" -> 0f
                "rotation/rotation_45", "rotation/rotation_from_45" -> abs(fraction - 0.5f) * 2f
                "walk/walk_finish" -> 0f
                else -> super.getCurrentSpeed()
            }
        }

    /**
     * The first matching rule wins. For example, walk/walk to rotation_walk/0_to_45 gives 0.5,
     * walk/hand_carry_right to walk/hand_carry_left gives 0, and any unlisted pair gives 0.3.
     */
    override fun getMixDuration(cur: String, next: String): Float {
        if (changingDirection) return 0f
        if (next == "walk_back" || next == "walk_face") return 0f
        if (cur.startsWith("rotation/") && next.startsWith("rotation/")) return 0f
        if (cur == "rotation/rotation") return 0.3f
        if (next.startsWith("home_in/")) return 0.3f
        if (cur.endsWith("/hand_carry_right") && next.endsWith("/hand_carry_left") || cur.endsWith("/hand_carry_left") && next.endsWith("/hand_carry_right")) return 0f
        if (next.endsWith("/hand_carry") || next.endsWith("/hand_lowered")) return 0.3f
        if (next.startsWith("home_out/")) return 0f
        if (next == "umbrella/end_left") return 0f
        if (cur == "walk/walk" && (next == "rotation_walk/0_to_45" || next == "rotation_walk/0_to_back45")) return 0.5f
        return 0.3f
    }

    /**
     * Besides the base reset, this empties all item slots and recomputes the distance colour.
     */
    override fun reset() {
        super.reset()
        removeItems("umbrella")
        resetColor()
    }

    /**
     * Only 1001–1005 have names here; 1006–1009 and base codes come from super.
     */
    override fun getCommandName(i: Int): String {
        return when (i) {
            1001 -> "SKEL_MAN"
            1002 -> "SKIN_DEFAULT"
            1003 -> "SKIN_NAKED"
            1004 -> "HOME_IN"
            1005 -> "HOME_OUT"
            else -> super.getCommandName(i)
        }
    }

    /**
     * The actor starts hidden at the entrance x, 2 units deeper than the entrance depth.
     */
    override fun placeAtStart() {
        val entrance = navMesh.getPoint(2).getPosition()
        actor.setWorldX(entrance.x)
        actor.setWorldZ(entrance.y + 2f)
        spineObject.setAlpha(0f)
        super.placeAtStart()
    }

    override fun updateFrame(deltaMs: Long) {
        super.updateFrame(deltaMs)
        val sec = deltaMs * 0.001f
        when (state) {
            // While heading to point 2 or 34 (taken from currentCmd.second), once the actor is
            // deeper than a goal with depth above 0.1, depth velocity is zeroed and the remaining
            // gap is multiplied by exp(−10·sec). For a 16 ms frame that is exp(−0.16) ≈ 0.85,
            // about 15% closer each frame.
            1, 10, 11 -> {
                val cmd = currentCmd.second
                if (cmd == 2 || cmd == 34) {
                    val goal = navMesh.getPoint(currentCmd.second).getPosition()
                    if (goal.y > 0.1f && actor.getWorldZ() > goal.y) {
                        velocity.getValues()[2] = 0f
                        // Ease the depth towards the goal
                        val worldZ = actor.getWorldZ()
                        val goalZ = goal.y
                        actor.setWorldZ(goalZ + (worldZ - goalZ) * exp(-sec * 10f))
                    }
                }
            }
            1004 -> {
                val track = tracks[0]
                // A missing track 0 ends home-in at once: the actor is hidden and returns to state
                // 3.
                if (track == null) {
                    spineObject.setAlpha(0f)
                    setState(3)
                    return
                }
                val animationName = track.getAnimationName()
                // The door's track time is copied from the actor's track time while a home-in clip
                // plays, and is 0 otherwise, which keeps the door and the actor in step.
                val time = if ((homeInAnims + getHomeInPair().first).contains(animationName)) track.getTrackTime() else 0f
                getSkeletonObject()?.getState()?.getCurrent(0)?.setTrackTime(time)
                // Until homeInMoveTime, each frame moves the actor toward the entrance by a
                // fraction equal to the track time and scales velocity by 1 − time. At time 0.25,
                // for example, a quarter of the remaining gap closes that frame. After that, depth
                // is pinned at 457.
                if (time <= homeInMoveTime) {
                    val entrance = navMesh.getPoint(2).getPosition()
                    val worldX = actor.getWorldX()
                    actor.setWorldX(worldX + (entrance.x - worldX) * time)
                    val worldZ = actor.getWorldZ()
                    actor.setWorldZ(worldZ + (entrance.y - worldZ) * time)
                    velocity = velocity.mul(1f - time)
                } else {
                    actor.setWorldZ(457f)
                }
                if (track.isComplete()) {
                    spineObject.setAlpha(0f)
                    setState(3)
                }
            }
            1005 -> {
                val homeOutTrack = tracks[0]
                if (homeOutTrack != null) {
                    // Alpha is min((t − 0.2)/0.5, 1): 0 at 0.2 s, 0.5 at 0.45 s and 1 from 0.7 s
                    // on. After 1 s, depth is set to 455.
                    spineObject.setAlpha(min((homeOutTrack.getTrackTime() - 0.2f) / 0.5f, 1f))
                    if (homeOutTrack.getTrackTime() > 1f) actor.setWorldZ(455f)
                    val duration = homeOutTrack.getTrackDuration()
                    // The state ends 0.6 s before the clip does; a 2.0 s clip, for example, hands
                    // over to state 3 at 1.4 s.
                    if (homeOutTrack.isComplete() || homeOutTrack.getTrackTime() > duration - 0.6f) setState(3)
                } else {
                    setState(3)
                }
            }
            1007 -> {
                moveThenInvoke(0, sec)
            }
            1008 -> {
                // Same call as 1007 and 1009, but with a block that puts the umbrella in slot 0
                // with hand 0 at (0, 0.93).
                moveThenInvoke(0, sec) {
                    attachItemToHand(0, 0, "umbrella", 0f, 0.93f)
                }
            }
            1009 -> {
                moveThenInvoke(0, sec)
            }
        }
    }

    /**
     * Hand 2 uses the centre slot and bone with angle 0. Otherwise slot 0 uses object_l and slot 1
     * uses object_r, with angle 90. offset is rotated by that angle before being passed on.
     */
    fun attachItemToHand(slot: Int, hand: Int, itemName: String, x: Float, y: Float, offset: Vector2 = Vector2.zero(), startOffset: Vector2 = Vector2.zero(), z: Float = 0f) {
        val slotName = if (hand == 2) {
            if (slot == 0) "center_obj" else ""
        } else {
            if (slot == 0) "object_l" else "object_r"
        }
        val bone = if (hand == 2) {
            if (slot == 0) "center_obj" else ""
        } else {
            if (slot == 0) "object_l" else "object_r"
        }
        val angle = if (hand == 2) 0f else 90f
        offset.rotate(angle)
        if (DebugFlags.enabled && isDebug()) {
            Logger.debug("===${actor.name}.attachItemToHand(slot=$slotName bone=$bone item=$itemName angle=$angle)")
        }
        attachSkeleton(slotName, bone, x, y, angle, startOffset.x, startOffset.y, offset.x, offset.y, z, itemName)
        // These flags decide which overlay tracks getSeparatedAnim and onFacingChanged drive.
        handSlotsUsed[slot] = true
        carriedHand = hand
    }

    // Swaps left and right hand items and their hand animations when the actor turns around
    override fun onFacingChanged() {
        // A centre-carried item stays put on a turn, and so does everything while
        // skipDirectionChange is set.
        if (carriedHand == 2) return
        if (skipDirectionChange) return
        if (DebugFlags.enabled && isDebug()) {
            Logger.debug("===${actor.name}.onChangeDirection()")
        }
        // Items on object_l move to object_r and back; any other slot is left alone. The old name
        // is held in slot so the skeleton is removed from where it was before being reattached.
        for (entry in attachments.entries) {
            val slot = entry.value.slot
            if (entry.value.slot == "object_l" && entry.value.bone == "object_l") {
                entry.value.slot = "object_r"
                entry.value.bone = "object_r"
            } else {
                if (entry.value.slot != "object_r" || entry.value.bone != "object_r") continue
                entry.value.slot = "object_l"
                entry.value.bone = "object_l"
            }
            if (DebugFlags.enabled && isDebug()) {
                Logger.debug("===${actor.name}.attachItemToHand(slot=${entry.value.slot} bone=${entry.value.bone} angle=${entry.value.angBias})")
            }
            // An entry without an object keeps its renamed slot but is not reattached.
            val obj = entry.value.obj ?: continue
            spineObject.removeSkeletonFromSlot(slot)
            spineObject.attachSkeletonToSlot(entry.value.slot, entry.value.bone, entry.value.mass, entry.value.scale, entry.value.angBias, entry.value.sx, entry.value.sy, entry.value.x, entry.value.y, entry.value.mixDuration, obj)
        }
        // Overlay names are read crosswise (track 2, then track 1). After the flags swap, each
        // hand track therefore gets the other hand's clip.
        val hands = arrayOf(trackAnimations[2], trackAnimations[1])
        for (i in 0 until 2) {
            // The temporary token stops the second replace from undoing the first. For example,
            // hand_carry_left_to_right becomes hand_carry_right_to_left rather than
            // hand_carry_left_to_left.
            hands[i] = hands[i].replace("left", "__temporary123__").replace("right", "left").replace("__temporary123__", "right")
        }
        changingDirection = true
        // Used tracks are cleared with no mix before the swap, so the old hand clips stop
        // immediately.
        for (i in 0 until 2) {
            if (handSlotsUsed[i]) {
                clearTrack(i + 1, 0f)
            }
        }
        val tmp = handSlotsUsed[1]
        handSlotsUsed[1] = handSlotsUsed[0]
        handSlotsUsed[0] = tmp
        for (i in 0 until 2) {
            if (handSlotsUsed[i]) {
                // Crossing clips replay once and in reverse; the others loop forward.
                val crossing = isCrossingSides(hands[i])
                playAnimation(i + 1, hands[i], !crossing, false, crossing)
            }
        }
        changingDirection = false
    }

    /**
     * walk/walk_start runs at 0.75 speed, turns at walkScale, and the override clip at
     * walkSpeedFactor. Everything else uses the base scale.
     */
    override fun getTrackTimeScale(i: Int, animName: String): Float {
        if (animName == "walk/walk_start") return 0.75f
        if (animName.startsWith("rotation/")) return walkScale
        if (animName == animOverride) return walkSpeedFactor
        return super.getTrackTimeScale(i, animName)
    }

    /**
     * For track 0, each hand track either gets the matching overlay with the same loop, force and
     * reverse settings, or is cleared with a 0.2 mix when no overlay exists.
     */
    override fun playAnimation(trackIndex: Int, animationName: String, loop: Boolean, forceNew: Boolean, reverse: Boolean): SpineTrackEntry? {
        val track = super.playAnimation(trackIndex, animationName, loop, forceNew, reverse)
        if (trackIndex == 0) {
            for (i in 0 until 2) {
                val separated = getSeparatedAnim(animationName, i)
                if (separated != "") {
                    super.playAnimation(i + 1, separated, loop, forceNew, reverse)
                } else {
                    clearTrack(i + 1, 0.2f)
                }
            }
        }
        return track
    }

    /**
     * Looks up the child named "door" in the container; the result is null when it is absent or
     * not a GameObject.
     */
    private fun getDoorObject(): GameObject? {
        return container.getChildByNameOrNull("door") as? GameObject
    }

    protected fun getSkeletonObject(): SpineObject? {
        return getDoorObject()?.getBody()?.getSpineObject()
    }

    /**
     * With no override, in walk mode at angle 45: a rotated heading gives walk/diagonal_walk_45,
     * and a non-rotated one gives walk/diagonal_walk_from_45. Below 20 both give walk/walk; at 60
     * and above they give walk/walk_face or walk/walk_back.
     */
    protected open fun getWalkAnim(angle: Float, rotated: Boolean): String {
        val animOverride = animOverride
        if (animOverride != null) return animOverride
        // Run mode ignores the angle and always yields run/run.
        if (moveMode == "run") return moveMode + "/run"
        val type = moveMode
        if (rotated) {
            if (angle < 20f) return type + "/" + type
            if (angle < 60f) return type + "/diagonal_walk_45"
            return type + "/walk_face"
        }
        if (angle < 20f) return type + "/" + type
        if (angle < 60f) return type + "/diagonal_walk_from_45"
        return type + "/walk_back"
    }

    /**
     * Straight, home-out, umbrella and stretch clips turn with rotation/rotation only when
     * rotated. walk/diagonal_walk_from_45 turns with rotation/rotation_from_45 only when not
     * rotated. Every other case returns null, meaning no turn clip exists.
     */
    protected open fun getHandAnim(walkAnim: String, rotated: Boolean): String? {
        if (walkAnim == "walk/walk" || walkAnim == "walk/diagonal_walk_45" || walkAnim == homeOutAnims[0] || walkAnim == homeOutAnims[1] || walkAnim == homeOutAnims[2]
            || walkAnim == "umbrella/start_left" || walkAnim == "umbrella/end_left" || walkAnim == "stretch") {
            if (rotated) return "rotation/rotation"
        } else {
            if (walkAnim == "walk/diagonal_walk_from_45" && !rotated) return "rotation/rotation_from_45"
        }
        return null
    }

    // Actor animation and matching door animation for going home
    protected open fun getHomeInPair(): Pair<String, String> {
        // About one call in three picks the scene variant, and only if the skeleton has it.
        if (Random.nextFloat() < 0.333f && spineObject.getState().hasAnimation(homeInAnims[0])) {
            return Pair(homeInAnims[0], "open_home_in_scene")
        }
        val name = if (spineObject.getState().hasAnimation(homeInAnims[1])) homeInAnims[1] else homeInAnims[2]
        return Pair(name, "open_home_in")
    }

    // Actor animation and matching door animation for leaving home
    protected open fun getHomeOutPair(): Pair<String, String> {
        // If the actor skeleton lacks the chosen clip, plain "home_out" is used.
        var name = when (homeOutVariant) {
            1 -> homeOutAnims[0]
            2 -> homeOutAnims[1]
            else -> homeOutAnims[2]
        }
        if (!spineObject.getState().hasAnimation(name)) {
            name = "home_out"
        }
        val doorAnim = when (name) {
            homeOutAnims[0] -> "open_home_out_happy"
            homeOutAnims[1] -> "open_home_out_sad"
            else -> "open_home_out"
        }
        val state = getSkeletonObject()?.getState()
        // A door skeleton without the matching clip falls back to open_home_out; with no door
        // skeleton at all, the chosen name is kept.
        val missing = state != null && !state.hasAnimation(doorAnim)
        return Pair(name, if (missing) "open_home_out" else doorAnim)
    }

    protected fun getItemHolder(): ItemHolder? = itemHolder

    /**
     * Crossing clips move an item between hands and are replayed reversed by onFacingChanged.
     */
    private fun isCrossingSides(name: String): Boolean {
        return name.endsWith("left_to_right") || name.endsWith("right_to_left")
    }

    /**
     * Builds the overlay name for a hand track from the track 0 clip. Unused hands get none. Turn
     * clips use the crossing names in slot2, for example carriedHand 0 on hand 1 during
     * rotation/rotation gives separated_rotation/hand_carry_right_to_left. Walk and bridge clips
     * use slot.
     */
    private fun getSeparatedAnim(animName: String, handIndex: Int): String {
        if (!handSlotsUsed[handIndex]) return ""
        val slot = when (carriedHand) {
            0 -> if (handIndex == 0) "hand_carry_left" else "hand_carry_right"
            2 -> if (handIndex == 0) "hand_carry" else ""
            else -> if (handIndex == 0) "hand_lowered_right" else ""
        }
        val slot2 = when (carriedHand) {
            0 -> if (handIndex == 0) "hand_carry_left_to_right" else "hand_carry_right_to_left"
            2 -> if (handIndex == 0) "hand_carry" else ""
            else -> if (handIndex == 0) "hand_lowered_right" else ""
        }
        if (slot.isEmpty() && slot2.isEmpty()) return ""
        return when (animName) {
            "walk/walk", "walk/walk_start" -> "separated_walk/$slot"
            homeInAnims[0] -> "separated_home_in_scene/$slot"
            homeInAnims[1], homeInAnims[2] -> "separated_home_in_direct/$slot"
            homeOutAnims[0], homeOutAnims[1], homeOutAnims[2] -> "separated_walk/$slot"
            "walk/diagonal_walk_45" -> "separated_walk_45/$slot"
            "walk/walk_face" -> "separated_walk_90/$slot"
            "walk/diagonal_walk_from_45" -> "separated_walk_back45/$slot"
            "walk/walk_back" -> "separated_walk_back90/$slot"
            "rotation/rotation" -> "separated_rotation/$slot2"
            "rotation/rotation_45" -> "separated_rotation_45/$slot2"
            "rotation/rotation_from_45" -> "separated_rotation_from_45/$slot2"
            "rotation_walk/0_to_45" -> "separated_rotation_0_to_45/$slot"
            "rotation_walk/0_to_back45" -> "separated_rotation_0_to_back45/$slot"
            "rotation_walk/45_to_0" -> "separated_rotation_45_to_0/$slot"
            "rotation_walk/45_to_90" -> "separated_rotation_45_to_90/$slot"
            "rotation_walk/90_to_45" -> "separated_rotation_90_to_45/$slot"
            "rotation_walk/back45_to_back90" -> "separated_rotation_back45_to_back90/$slot"
            "rotation_walk/back45_to_0" -> "separated_rotation_back45_to_0/$slot"
            "rotation_walk/back90_to_back45" -> "separated_rotation_back90_to_back45/$slot"
            else -> ""
        }
    }

    /**
     * itemName only removes the attachment entry; all three hand slots are emptied and both hand
     * flags are cleared regardless of the name.
     */
    fun removeItems(itemName: String) {
        spineObject.removeSkeletonFromSlot("object_l")
        spineObject.removeSkeletonFromSlot("object_r")
        spineObject.removeSkeletonFromSlot("center_obj")
        attachments.remove(itemName)
        handSlotsUsed[1] = false
        handSlotsUsed[0] = false
    }

    /**
     * Builds a separate umbrella skeleton object from the grandpa directory's umbrella.skel.
     */
    protected fun addUmbrella() {
        val context = landscape.getContext()
        val skeletonRc = SpineBodyController(context, SpineObject(landscape.getSpineManager()))
        skeletonRc.setDirectory("grandpa")
        skeletonRc.setName("grandpa")
        skeletonRc.setSkeletonFiles(arrayOf("umbrella.skel"))
        skeletonRc.setAnimationName("animation")
        val skeletonObject = GameObject(landscape, skeletonRc)
        skeletonObject.name = "umbrella"
        skeletonObject.setScale(1f)
        // The object is added to the item holder's container only once it reports ready, and only
        // if there is an item holder.
        skeletonObject.whenReady {
            getItemHolder()?.getContainer()?.addChild(skeletonObject)
        }
    }

    protected fun setSkipDirectionChange(v: Boolean) {
        skipDirectionChange = v
    }

    protected fun setAnimOverride(value: String?) {
        animOverride = value
    }

    /**
     * Starts from an identity-like colour array and lets DistanceColor adjust it for the current
     * light and the actor's distance before applying it.
     */
    fun resetColor() {
        val matrix = floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f)
        DistanceColor.computeTransform(landscape.getLight(), matrix, actor.getDistanceMeters())
        spineObject.setColorTransform(matrix)
        spineObject.applyColorTransform()
    }

    fun setHomeOutVariant(value: Int) {
        homeOutVariant = value
    }

    companion object {
        /**
         * The order is used throughout: homeOutAnims index 0 happy, 1 sad, 2 plain; homeInAnims
         * index 0 is the scene variant and 1 and 2 the direct ones.
         */
        private val homeOutAnims = arrayOf("home_out/homeout_happy", "home_out/homeout_sad", "home_out/home_out")
        private val homeInAnims = arrayOf("home_in/scene", "home_in/direct", "home_in")
    }
}
