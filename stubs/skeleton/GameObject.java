// Stand-in for the engine's game object (the renderer is not rebuilt): an actor placed in the landscape's world
// (x; height y, 0 on the ground and negative above it; depth z), shown by its body's Spine object. Its place on
// screen (x, y) follows the world position through the landscape view's projector. Direction 1 is left, 2 right.
// Its body needs no files, so the object is ready at once: whenReady runs its block now.
// Java, so that Kotlin callers may use both obj.worldX and obj.getWorldX().
package skeleton;

import body.SpineBodyController;
import context.LandscapeContext;
import core.DirectionUtils;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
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

    public GameObject(LandscapeView landscapeView, SpineBodyController body) {
        this.landscapeView = landscapeView;
        this.body = body;
        addChild(body.getSpineObject());
    }

    public LandscapeView getLandscapeView() { return landscapeView; }
    public SpineBodyController getBody() { return body; }
    public LandscapeContext getContext() { return landscapeView.getContext(); }
    public DisplayObject getContent() { return body.getSpineObject(); }

    public float getWorldX() { return worldX; }
    public void setWorldX(float worldX) { this.worldX = worldX; updateScreenPosition(); }
    public float getWorldY() { return worldY; }
    public void setWorldY(float worldY) { this.worldY = worldY; updateScreenPosition(); }
    public float getWorldZ() { return worldZ; }
    public void setWorldZ(float worldZ) { this.worldZ = worldZ; updateScreenPosition(); }
    /** Places the object at screen x [screenX] at its present depth. */
    public void setScreenX(float screenX) { setWorldX(landscapeView.getProjector().screenToWorldX(screenX, worldZ)); }

    public int getDirection() { return direction; }
    public void setDirection(int direction) { this.direction = direction; }
    public float getDirectionSign() { return DirectionUtils.INSTANCE.sign(direction); }
    public float getVx() { return vx; }
    public void setVx(float vx) { this.vx = vx; }
    public void setZOrderUpdateEnabled(boolean enabled) { }
    public float getScale() { return getScaleX(); }
    public void setScale(float scale) { setScaleX(scale); setScaleY(scale); }

    /** Metres from the camera, taking 100 world units for a metre. */
    public float getDistanceMeters() { return (landscapeView.getProjector().getCameraDistance() + worldZ) / 100f; }

    public void whenReady(Function0<Unit> block) { block.invoke(); }

    private void updateScreenPosition() {
        Vector2 p = landscapeView.getProjector().project(new ActorMotion(worldX, worldY, worldZ));
        setX(p.getX());
        setY(p.getY());
    }
}
