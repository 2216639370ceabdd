// Stand-in for the engine's display container (the renderer is not rebuilt): children by name, a size,
// and coordinate conversion through the placement of its ancestors (offset and scale).
package rs.lib.mp.pixi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import kotlin.text.Regex;

public class Container extends DisplayObject {
    private final ArrayList<DisplayObject> children = new ArrayList<>();
    private float width;
    private float height;

    public List<DisplayObject> getChildren() { return Collections.unmodifiableList(children); }

    public void addChild(DisplayObject child) {
        if (child.parent != null) child.parent.removeChild(child);
        children.add(child);
        child.parent = this;
    }

    public void removeChild(DisplayObject child) {
        if (children.remove(child)) child.parent = null;
    }

    public DisplayObject getChildByNameOrNull(String name) {
        for (DisplayObject c : children) if (name.equals(c.getName())) return c;
        return null;
    }

    public DisplayObject getChildByName(String name) {
        DisplayObject c = getChildByNameOrNull(name);
        if (c == null) throw new IllegalStateException("Child not found: " + name);
        return c;
    }

    public List<DisplayObject> queryChildren(Regex regex) {
        ArrayList<DisplayObject> found = new ArrayList<>();
        for (DisplayObject c : children) if (c.getName() != null && regex.matches(c.getName())) found.add(c);
        return found;
    }

    /** Converts a point in stage coordinates into this container's own coordinates. */
    public Point globalToLocal(Point global, Point out) {
        ArrayList<DisplayObject> chain = new ArrayList<>();
        for (DisplayObject o = this; o != null; o = o.parent) chain.add(0, o);
        float px = global.getX();
        float py = global.getY();
        for (DisplayObject o : chain) {
            px = (px - o.getX()) / o.getScaleX();
            py = (py - o.getY()) / o.getScaleY();
        }
        out.setX(px);
        out.setY(py);
        return out;
    }

    public float getWidth() { return width; }
    public float getHeight() { return height; }

    public void setSize(float width, float height) {
        if (this.width == width && this.height == height) return;
        this.width = width;
        this.height = height;
        onSizeChanged();
    }

    protected void onSizeChanged() {
    }
}
