// Stand-in for the engine's display root (the renderer is not rebuilt): the renderer that draws it and the
// signal the host dispatches touches on.
package rs.lib.mp.pixi;

import rs.lib.mp.event.Signal;

public class Stage extends Container {
    public final Signal onMotion = new Signal();
    private Object renderer;

    public Object getRenderer() { return renderer; }
    public void setRenderer(Object renderer) { this.renderer = renderer; }
}
