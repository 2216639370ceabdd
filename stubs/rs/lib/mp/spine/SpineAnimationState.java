// Stand-in for the Spine runtime's animation state (not rebuilt). Every animation name resolves to a clip of one
// second with no keyed events. Four tracks; each plays its current entry and then the ones queued after it.
// update(dt) advances the current entries by dt times their time scale; an entry that reaches the end of its clip
// fires event type 3 (complete), a looping one once per loop, and then gives way to the next queued entry; a
// finished one-shot with nothing queued stays current. Events reach the entries' listeners after all tracks have
// advanced, so a listener may start clips. Mixing is not modelled.
package rs.lib.mp.spine;

import java.util.ArrayList;
import java.util.List;

public class SpineAnimationState {
    private static final int TRACK_COUNT = 4;
    private static final int EVENT_COMPLETE = 3;

    @SuppressWarnings("unchecked")
    private final ArrayList<SpineTrackEntry>[] tracks = new ArrayList[TRACK_COUNT];

    public SpineAnimationState() {
        for (int i = 0; i < TRACK_COUNT; i++) tracks[i] = new ArrayList<>();
    }

    public boolean isNull() { return false; }

    public boolean hasAnimation(String name) { return name != null && !name.isEmpty(); }

    /** Replaces the track's entries, or with [enqueue] plays after its last one. */
    public SpineTrackEntry setAnimation(int track, String name, boolean loop, boolean enqueue) {
        SpineTrackEntry entry = new SpineTrackEntry(hasAnimation(name) ? name : null, loop);
        if (entry.isNull()) return entry;
        if (!enqueue) tracks[track].clear();
        tracks[track].add(entry);
        return entry;
    }

    /**
     * The delay is ignored here, unlike the Spine runtime, which waits it out.
     */
    public SpineTrackEntry addAnimation(int track, String name, boolean loop, float delay) {
        return setAnimation(track, name, loop, true);
    }

    /**
     * Clears at once, unlike the Spine runtime, which mixes out over mixDuration.
     */
    public void setEmptyAnimation(int track, float mixDuration) {
        tracks[track].clear();
    }

    public void setEmptyAnimations(float mixDuration) {
        clearTracks();
    }

    public void clearTracks() {
        for (List<SpineTrackEntry> track : tracks) track.clear();
    }

    public SpineTrackEntry getCurrent(int track) {
        return tracks[track].isEmpty() ? null : tracks[track].get(0);
    }

    void update(float dt) {
        ArrayList<SpineTrackEntry> completed = new ArrayList<>();
        for (List<SpineTrackEntry> track : tracks) {
            if (track.isEmpty()) continue;
            SpineTrackEntry entry = track.get(0);
            float duration = entry.getTrackDuration();
            float before = entry.getTrackTime();
            float after = before + dt * entry.getTimeScale();
            entry.setTrackTime(after);
            int loops = entry.isLoop() ? (int) Math.floor(after / duration) - (int) Math.floor(before / duration)
                    : (before < duration && after >= duration ? 1 : 0);
            for (int i = 0; i < loops; i++) completed.add(entry);
            boolean done = entry.isLoop() ? loops > 0 : entry.isComplete();
            if (done && track.size() > 1) track.remove(0);
        }
        for (SpineTrackEntry entry : completed) entry.dispatch(this, EVENT_COMPLETE);
    }
}
