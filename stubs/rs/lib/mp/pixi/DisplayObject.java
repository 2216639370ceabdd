// Stand-in for the engine's display object (the renderer is not rebuilt): the tree, placement and
// visibility that callers read and set. It draws nothing. Java, so that Kotlin callers may use both
// the property form (obj.y) and the call form (obj.setY(..)).
package rs.lib.mp.pixi;

public class DisplayObject {
    private String name;
    Container parent;
    private float x;
    private float y;
    private float scaleX = 1f;
    private float scaleY = 1f;
    private float rotation;
    private float alpha = 1f;
    private boolean visible = true;
    private boolean disposed;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public Container getParent() { return parent; }
    public float getX() { return x; }
    public void setX(float x) { this.x = x; }
    public float getY() { return y; }
    public void setY(float y) { this.y = y; }
    public float getScaleX() { return scaleX; }
    public void setScaleX(float scaleX) { this.scaleX = scaleX; }
    public float getScaleY() { return scaleY; }
    public void setScaleY(float scaleY) { this.scaleY = scaleY; }
    public float getRotation() { return rotation; }
    public void setRotation(float rotation) { this.rotation = rotation; }
    public float getAlpha() { return alpha; }
    public void setAlpha(float alpha) { this.alpha = alpha; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public boolean isDisposed() { return disposed; }

    /** The stage at the root of this object's tree, or null while it is not on one. */
    public Stage getStage() {
        DisplayObject o = this;
        while (o != null && !(o instanceof Stage)) o = o.parent;
        return (Stage) o;
    }

    // Set by the renderer on each pass: the affine transform to the stage, {a, b, c, d, tx, ty}
    // (x' = a x + c y + tx, y' = b x + d y + ty), and the clip rectangle in stage coordinates, or null.
    private float[] worldTransform;
    private Rect worldClipRect;
    private boolean initialized;

    public float[] getWorldTransform() { return worldTransform; }
    public void setWorldTransform(float[] worldTransform) { this.worldTransform = worldTransform; }
    public Rect getWorldClipRect() { return worldClipRect; }
    public void setWorldClipRect(Rect worldClipRect) { this.worldClipRect = worldClipRect; }

    /** Called by the renderer once its world transform is set: doInit the first time, then doRender. */
    public void render() {
        if (!initialized) {
            initialized = true;
            doInit();
        }
        doRender(worldTransform);
    }

    public void doInit() {
    }

    public void doRender(float[] transform) {
    }

    public void dispose() {
        if (parent != null) parent.removeChild(this);
        disposed = true;
    }
}
