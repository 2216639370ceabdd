// Stand-in for the engine's Spine object (the Spine runtime and the renderer are not rebuilt). No skeleton files
// exist, so every animation name resolves to a one-second clip with no keyed events (SpineAnimationState). The
// host calls update(dt) every frame. Visual calls have no other effect: the skeleton file, skin, slot skeletons and
// colour transforms are recorded; setup pose, attachments and playing are not. The stand-in is loaded and its texture
// is there from the start. Switching the skeleton file empties the tracks.
package rs.lib.mp.spine;

import java.util.HashMap;
import rs.lib.mp.pixi.DisplayObject;

public class SpineObject extends DisplayObject {
    private final SpineAnimationState state = new SpineAnimationState();
    private final SpineSkeleton skeleton = new SpineSkeleton();
    private final Object texture = new Object();
    private final HashMap<String, SpineObject> slotSkeletons = new HashMap<>();
    private final HashMap<String, float[]> slotColorTransforms = new HashMap<>();
    private float[] colorTransform = {1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f};
    private String skeletonFile;

    public SpineObject() {
    }

    public SpineObject(SpineManager manager) {
    }

    public SpineAnimationState getState() { return state; }
    public SpineSkeleton getSkeleton() { return skeleton; }
    public Object getTexture() { return texture; }
    public void setPlaying(boolean playing) { }
    public boolean isLoaded() { return true; }
    public boolean getVisible() { return isVisible(); }

    public String getSkeletonFile() { return skeletonFile; }

    public void setSkeleton(String file) {
        skeletonFile = file;
        state.clearTracks();
    }

    public void setAttachment(String slot, String name) { }

    public void setColorTransform(float[] transform) { colorTransform = transform; }
    public float[] requestColorTransform() { return colorTransform; }
    public void applyColorTransform() {
    }

    public float[] getSlotColorTransform(String slot) { return slotColorTransforms.get(slot); }
    public void setSlotColorTransform(String slot, float[] transform) { setSlotColorTransform(slot, transform, false); }
    public void setSlotColorTransform(String slot, float[] transform, boolean multiply) {
        slotColorTransforms.put(slot, transform);
    }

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

    public SpineObject getSlotSkeleton(String slot) { return slotSkeletons.get(slot); }
    public void removeSkeletonFromSlot(String slot) { slotSkeletons.remove(slot); }
}
