// Working replacement of the engine's 3D motion vector: x, y (pointing down) and z, kept in one array that callers
// may change in place (values, also data; x and z). add, sub and mul return new vectors. Java, so that Kotlin
// callers may use both m.values and m.getValues().
package geom;

public class ActorMotion {
    private final float[] values;

    public ActorMotion(float value) { this(value, value, value); }

    public ActorMotion(float x, float y, float z) { values = new float[] {x, y, z}; }

    public float[] getValues() { return values; }
    public float[] getData() { return values; }
    public float getX() { return values[0]; }
    public void setX(float x) { values[0] = x; }
    public float getZ() { return values[2]; }
    public void setZ(float z) { values[2] = z; }

    public ActorMotion add(ActorMotion m) {
        return new ActorMotion(values[0] + m.values[0], values[1] + m.values[1], values[2] + m.values[2]);
    }

    public ActorMotion sub(ActorMotion m) {
        return new ActorMotion(values[0] - m.values[0], values[1] - m.values[1], values[2] - m.values[2]);
    }

    public ActorMotion mul(float f) { return new ActorMotion(values[0] * f, values[1] * f, values[2] * f); }

    public float length() {
        return (float) Math.sqrt(values[0] * values[0] + values[1] * values[1] + values[2] * values[2]);
    }
}
