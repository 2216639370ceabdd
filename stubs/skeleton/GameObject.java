// Stand-in for the engine's game object (the renderer is not rebuilt): an actor placed in the landscape's world
// (x; height y, 0 on the ground and negative above it; depth z), shown by its body's Spine object. Its place on
// screen (x, y) follows the world position through the landscape view's projector. Direction 1 is left, 2 right.
// Java, so that Kotlin callers may use both obj.worldX and obj.getWorldX().
package skeleton;

import body.SpineBodyController;
import geom.ActorMotion;
import geom.Vector2;
import rs.lib.mp.gl.actor.Actor2d;
import rs.lib.mp.pixi.DisplayObject;
import scene.LandscapeView;

public class GameObject extends Actor2d {
    private final LandscapeView landscapeView;
    private final SpineBodyController body;
    private float worldX;
    private float worldY;
    private float worldZ;
    private float vx;
    private int direction = 2;
    private boolean zOrderUpdateEnabled;

    public GameObject(LandscapeView landscapeView, SpineBodyController body) {
        this.landscapeView = landscapeView;
        this.body = body;
        addChild(body.getSpineObject());
    }

    public LandscapeView getLandscapeView() { return landscapeView; }
    public SpineBodyController getBody() { return body; }
    public DisplayObject getContent() { return body.getSpineObject(); }

    public float getWorldX() { return worldX; }
    public void setWorldX(float worldX) { this.worldX = worldX; updateScreenPosition(); }
    public float getWorldY() { return worldY; }
    public void setWorldY(float worldY) { this.worldY = worldY; updateScreenPosition(); }
    public float getWorldZ() { return worldZ; }
    public void setWorldZ(float worldZ) { this.worldZ = worldZ; updateScreenPosition(); }

    public int getDirection() { return direction; }
    public void setDirection(int direction) { this.direction = direction; }
    public float getVx() { return vx; }
    public void setVx(float vx) { this.vx = vx; }
    public void setZOrderUpdateEnabled(boolean enabled) { zOrderUpdateEnabled = enabled; }

    private void updateScreenPosition() {
        Vector2 p = landscapeView.getProjector().project(new ActorMotion(worldX, worldY, worldZ));
        setX(p.getX());
        setY(p.getY());
    }
}
