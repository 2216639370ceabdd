// Working replacement of the engine's nav-mesh node: a place on the ground (world x and z). Java, so that Kotlin
// callers may use both node.position and node.getPosition().
package navigation;

import geom.Vector2;

public class NavNode {
    private final float x;
    private final float z;

    public NavNode(float x, float z) {
        this.x = x;
        this.z = z;
    }

    /** A new vector each call, so that changing it in place leaves the mesh as it is. */
    public Vector2 getPosition() { return new Vector2(x, z); }
}
