// Stand-in for the engine's Spine body controller (the Spine runtime is not rebuilt): it holds the Spine object
// that shows an actor. The stand-in's Spine object needs no files, so there is nothing to load.
package body;

import context.LandscapeContext;
import rs.lib.mp.spine.SpineObject;

public class SpineBodyController {
    private final SpineObject spineObject;

    public SpineBodyController(LandscapeContext context, SpineObject spineObject) {
        this.spineObject = spineObject;
    }

    public SpineObject getSpineObject() { return spineObject; }
}
