// Stand-in for the Spine runtime's track entry (not rebuilt): one clip playing on a track. Every clip lasts one
// second. Time scale and mix are recorded, reverse is not; only the time scale changes how fast the entry advances. An
// entry for an animation that does not exist is null (isNull). Java, so that Kotlin callers may use both
// entry.trackTime and entry.getTrackTime().
package rs.lib.mp.spine;

import kotlin.Unit;
import kotlin.jvm.functions.Function4;
import rs.lib.mp.thread.ThreadController;

public class SpineTrackEntry {
    private final String animationName;
    private final boolean loop;
    private float trackTime;
    private float timeScale = 1f;
    private float mixDuration;
    private Function4<SpineAnimationState, Integer, SpineTrackEntry, String, Unit> listener;

    SpineTrackEntry(String animationName, boolean loop) {
        this.animationName = animationName;
        this.loop = loop;
    }

    public String getAnimationName() { return animationName; }
    public boolean isNull() { return animationName == null; }
    public boolean isLoop() { return loop; }
    public boolean isComplete() { return trackTime >= getTrackDuration(); }
    public float getTrackTime() { return trackTime; }
    public void setTrackTime(float trackTime) { this.trackTime = trackTime; }
    public float getTrackDuration() { return 1f; }
    public float getAnimationStart() { return 0f; }
    /**
     * Always 1 in this stub; in Spine it defaults to the animation's duration.
     */
    public float getAnimationEnd() { return getTrackDuration(); }
    public float getTrackRemainingTime() { return getTrackDuration() - trackTime; }
    public float getTimeScale() { return timeScale; }
    public void setTimeScale(float timeScale) { this.timeScale = timeScale; }
    public float getMixDuration() { return mixDuration; }
    public void setMixDuration(float mixDuration) { this.mixDuration = mixDuration; }
    /**
     * Ignored in this stub; in Spine a reversed entry plays its animation backwards.
     */
    public void setReverse(boolean reverse) { }

    /** [listener] gets (state, event type, this entry, event name); it runs on the thread that updates the state. */
    public void setListener(ThreadController thread,
                            Function4<SpineAnimationState, Integer, SpineTrackEntry, String, Unit> listener) {
        this.listener = listener;
    }

    void dispatch(SpineAnimationState state, int eventType) {
        if (listener != null) listener.invoke(state, eventType, this, "");
    }
}
