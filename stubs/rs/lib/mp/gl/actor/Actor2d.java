// Stand-in for the engine's 2D actor (the renderer is not rebuilt): a display container with the slot of the
// script that drives it. Java, so that Kotlin callers may use both actor.script and actor.getScript().
package rs.lib.mp.gl.actor;

import rs.lib.mp.pixi.Container;
import script.Script;

public class Actor2d extends Container {
    private Script script;

    public Script getScript() { return script; }
    public void setScript(Script script) { this.script = script; }
}
