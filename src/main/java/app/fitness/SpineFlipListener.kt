/*
 * Spine listener for the second rotation of the duck's turn-around. On callback value 3 it posts a
 * ResumeSwimAction to the duck's event source thread controller, so the duck leaves the flip state
 * on that thread.
 */
package app.fitness

import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry

internal class SpineFlipListener(private val duck: SwimmingDuck) :
    (SpineAnimationState, Int, SpineTrackEntry, String) -> Unit {
    override fun invoke(
        state: SpineAnimationState,
        i: Int,
        spineTrackEntry: SpineTrackEntry,
        s: String
    ) {
        when(i) {
            3 -> {
                val action = ResumeSwimAction(duck)
                duck.getEventSource().threadController.post(action)
            }
        }
    }
}
