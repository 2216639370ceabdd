// Stand-in for the engine's Spine body controller (the Spine runtime is not rebuilt): it holds the Spine object
// that shows an actor, and its name (recorded). The stand-in's Spine object needs no files, so there is nothing to
// load: the folder, atlas and files it would load it from are taken and not kept, and the animation it is told to
// show starts looping at once.
package body;

import context.LandscapeContext;
import rs.lib.mp.spine.SpineObject;

public class SpineBodyController {
    private final SpineObject spineObject;
    private String name;

    public SpineBodyController(LandscapeContext context, SpineObject spineObject) {
        this.spineObject = spineObject;
    }

    public SpineObject getSpineObject() { return spineObject; }

    public void setDirectory(String directory) { }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public void setSkeletonFiles(String[] files) { }

    public void setAnimationName(String animation) { spineObject.setAnimation(0, animation, true, false); }
}
