// Stand-in for the engine's Spine object (the Spine runtime and the renderer are not rebuilt). No skeleton files
// exist, so every animation name resolves to a one-second clip with no keyed events (SpineAnimationState). The
// host calls update(dt) every frame. Visual calls (skin, setup pose, slot attachments, playing) are recorded and
// have no other effect; the stand-in's texture is there from the start.
package rs.lib.mp.spine;

import java.util.HashMap;
import rs.lib.mp.pixi.DisplayObject;

public class SpineObject extends DisplayObject {
    private final SpineAnimationState state = new SpineAnimationState();
    private final SpineSkeleton skeleton = new SpineSkeleton();
    private final Object texture = new Object();
    private final HashMap<String, SpineObject> slotSkeletons = new HashMap<>();
    private boolean playing;

    public SpineAnimationState getState() { return state; }
    public SpineSkeleton getSkeleton() { return skeleton; }
    public Object getTexture() { return texture; }
    public void setPlaying(boolean playing) { this.playing = playing; }

    public SpineTrackEntry setAnimation(int track, String name, boolean loop, boolean enqueue) {
        return state.setAnimation(track, name, loop, enqueue);
    }

    /** Advances the animations by [dtSec] seconds. */
    public void update(float dtSec) {
        state.update(dtSec);
    }

    public void attachSkeletonToSlot(String slot, String bone, float mass, float scale, float angBias, float sx,
                                     float sy, float x, float y, float mixDuration, SpineObject child) {
        slotSkeletons.put(slot, child);
    }
}
